package rtt

import android.content.Context
import app.sync.RttRepository
import app.sync.TriggerEventCache
import local.LocalRepositoryImpl
import remote.RemoteRepositoryImpl

/**
 * Gives the device-trigger repository: one per application context, so the trigger-event cache
 * lives as long as the app.
 */
internal object RepositoryProvider {
  private var repository: RttRepository? = null
  private var repositoryContext: Context? = null

  @JvmStatic
  @Synchronized
  fun getRepository(context: Context): RttRepository {
    val appContext = context.applicationContext ?: context
    val current = repository
    if (current != null && repositoryContext === appContext) {
      return current
    }
    val sdkConfig = com.moengage.core.b_2.a()
    val created = RttRepository(
      RemoteRepositoryImpl(),
      LocalRepositoryImpl(appContext, sdkConfig),
      TriggerEventCache(),
      sdkConfig
    )
    repository = created
    repositoryContext = appContext
    return created
  }
}
