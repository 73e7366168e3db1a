package inapp;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import repository.InAppRepository;

import utils.CoreUtils;

/** One InAppRepository per app id, made on first use. */
public class RepositoryProvider {
    private static final RepositoryProvider instance = new RepositoryProvider();

    private final Map<String, InAppRepository> repositories = new ConcurrentHashMap<>();

    public static RepositoryProvider getInstance() {
        return instance;
    }

    public InAppRepository getRepository(Context context) {
        return getRepository(CoreUtils.getAppId(context));
    }

    /** For an app id that CoreUtils.getAppId has seen (a task made with a Context did). */
    public InAppRepository getRepository(String appId) {
        InAppRepository repository = repositories.get(appId);
        if (repository != null) {
            return repository;
        }
        synchronized (this) {
            repository = repositories.get(appId);
            if (repository == null) {
                Context context = CoreUtils.getContext(appId);
                if (context == null) {
                    throw new IllegalStateException("No context known for app id " + appId);
                }
                repository = new InAppRepository(context, appId);
                repositories.put(appId, repository);
            }
            return repository;
        }
    }
}
