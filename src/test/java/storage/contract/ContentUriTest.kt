package storage.contract

import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ContentUriTest {

  @Test
  fun eachTableHasItsUriUnderTheAppsAuthority() {
    val context = RuntimeEnvironment.getApplication()
    val expected = mapOf(
      "attributecache" to AttributeCacheTable.getContentUri(context),
      "batchdata" to BatchDataTable.getContentUri(context),
      "campaignlist" to CampaignListTable.getContentUri(context),
      "cards" to CardsTable.getContentUri(context),
      "datapoints" to DataPointsTable.getContentUri(context),
      "dtcampaign" to DtCampaignTable.getContentUri(context),
      "inappstats" to InAppStatsTable.getContentUri(context),
      "messages" to MessagesTable.getContentUri(context),
      "userattributes" to UserAttributesTable.getContentUri(context)
    )
    expected.forEach { (path, uri) ->
      assertEquals(Uri.parse("content://${context.packageName}.moengage.provider/$path"), uri)
    }
  }
}
