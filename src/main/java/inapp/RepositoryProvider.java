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
    private final Map<String, Context> contexts = new ConcurrentHashMap<>();

    public static RepositoryProvider getInstance() {
        return instance;
    }

    public InAppRepository getRepository(Context context) {
        return getRepository(CoreUtils.getAppId(context));
    }

    /**
     * For an app id that CoreUtils.getAppId has seen (a task made with a Context did). A new
     * repository is made when the app's context is not the one the old one was made with.
     */
    public synchronized InAppRepository getRepository(String appId) {
        Context context = CoreUtils.getContext(appId);
        InAppRepository repository = repositories.get(appId);
        if (repository != null && (context == null || context == contexts.get(appId))) {
            return repository;
        }
        if (context == null) {
            throw new IllegalStateException("No context known for app id " + appId);
        }
        repository = new InAppRepository(context, appId);
        repositories.put(appId, repository);
        contexts.put(appId, context);
        return repository;
    }
}
