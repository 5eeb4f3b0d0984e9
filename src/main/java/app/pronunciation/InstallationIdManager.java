/*
 * Manages an installation identity and its token, and also holds a depth-first dependency sort
 * that shares the same untyped fields. getInstance builds one shared instance whose listener is a
 * TaggedDelegate, whose graph is an InstallationStore and whose store is an InstallationClient.
 * registerInstallation loads a saved token, or registers a new id and saves what comes back.
 * getToken then refreshes that token once it has expired, so it needs registerInstallation to have
 * set one first. Each timed step is reported to the delegate together with its event.
 */
package app.pronunciation;

import android.content.Context;
import android.util.SparseArray;

import app.cache.query.RegistrationCall;
import app.config.ServiceConfig;
import app.context.ComponentRegistry;
import app.core.TaggedDelegate;
import app.pool.ObjectPool;
import app.util.Checks;

import com.google.android.gms.internal.mlkit_vision_internal_vkp.ni;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Library code that R8 merged into RoomPronEvalDao (an installation-id client of ML Kit's
 * internals and a dependency-graph sort), moved here unchanged so RoomPronEvalDao is the DAO
 * alone. Nothing in the app calls it. It stays out of the build: it needs app/core's
 * TaggedDelegate and ML Kit internal classes that no served artifact holds.
 *
 * The four Object fields hold different types depending on how the instance was built. Every
 * method casts them, so calling a method meant for another setup fails with ClassCastException.
 */
public final class InstallationIdManager {
    /**
     * Set once by getInstance under the class lock; every later call returns this same object.
     */
    public static InstallationIdManager instance;
    public Object store;
    public Object graph;
    public Object listener;
    public Object token;

    /**
     * Variant 6 builds the pool, map, list and set that topologicalVisit expects; any other value
     * builds the alternate collection set.
     */
    public InstallationIdManager(int variant) {
        switch (variant) {
            case 6:
                store = new ObjectPool(10);
                graph = new androidx.collection.l_2();
                listener = new ArrayList<>();
                token = new HashSet<>();
                return;
            default:
                store = new androidx.collection.b_2();
                graph = new SparseArray<>();
                listener = new androidx.collection.e_2();
                token = new androidx.collection.b_2();
                return;
        }
    }

    /**
     * Synchronized so that concurrent first calls create only one instance; the no-argument
     * constructor leaves the fields null until they are assigned below.
     */
    public static synchronized InstallationIdManager getInstance() {
        if (instance == null) {
            Context context = (Context) ComponentRegistry.getInstance().get(Context.class);
            ServiceConfig config = InstallationDefaults.CONFIG;
            InstallationIdManager dao = new InstallationIdManager();
            TaggedDelegate delegate = new TaggedDelegate(11);
            dao.listener = delegate;
            dao.graph = new InstallationStore(context);
            dao.store = new InstallationClient(config, delegate);
            instance = dao;
        }
        return instance;
    }

    /**
     * Post-order depth-first visit: a node joins sorted only after everything its edges reach, so
     * dependencies come first. For A→B and B→C, visiting A appends C, B, A. visiting holds the
     * current path, so reaching a node that is still on it means a cycle.
     */
    public void topologicalVisit(Object node, ArrayList sorted, HashSet visiting) {
        if (sorted.contains(node)) {
            return;
        }
        if (visiting.contains(node)) {
            throw new RuntimeException("This graph contains cyclic dependencies");
        }
        visiting.add(node);
        // A node with no entry yields null edges and is treated as a leaf.
        ArrayList edges = (ArrayList) ((androidx.collection.l_2) graph).get(node);
        if (edges != null) {
            int size = edges.size();
            for (int i = 0; i < size; i++) {
                topologicalVisit(edges.get(i), sorted, visiting);
            }
        }
        visiting.remove(node);
        sorted.add(node);
    }

    public String getToken() throws InterruptedException {
        InstallationEvent event = InstallationEvent.INSTALLATION_ID_REFRESH_TEMPORARY_TOKEN;
        TaggedDelegate delegate = (TaggedDelegate) listener;
        InstallationClient client = (InstallationClient) store;
        ni current = (ni) this.token;
        boolean z = true;
        // Fails unless registerInstallation has already stored a token.
        Checks.checkState(current != null);
        Checks.checkState((ni) this.token != null);
        ni existing = (ni) this.token;
        // Refresh only once the current token has expired.
        if (System.currentTimeMillis() >= existing.c) {
            OperationTimer timer = new OperationTimer();
            timer.start();
            try {
                boolean refreshed;
                // Without a client token the refresh counts as not done, and the current token
                // stays in place.
                if (client.token == null) {
                    refreshed = false;
                } else {
                    refreshed = RetryPolicy.execute(new android.support.v4.media.f_2(client, 17, timer));
                    if (!refreshed) {
                        ErrorCode error = ErrorCode.RPC_EXPONENTIAL_BACKOFF_FAILED;
                        timer.errors.record(error);
                    }
                }
                // The token is replaced only when RetryPolicy reports success.
                if (refreshed) {
                    this.token = client.token;
                }
            } finally {
                // Running in finally reports the refresh event even when execute is interrupted.
                timer.stop();
                delegate.startOperation(event, timer);
            }
        }
        // z is always true here, so this only checks that a token is present.
        Checks.checkState((ni) this.token == null ? false : z);
        return (String) ((ni) this.token).b;
    }

    public void registerInstallation() throws InterruptedException {
        InstallationEvent initEvent = InstallationEvent.INSTALLATION_ID_INIT;
        InstallationClient client = (InstallationClient) store;
        InstallationStore installationStore = (InstallationStore) this.graph;
        InstallationEvent registerEvent = InstallationEvent.INSTALLATION_ID_REGISTER_NEW_ID;
        TaggedDelegate delegate = (TaggedDelegate) listener;
        OperationTimer timer = new OperationTimer();
        timer.start();
        try {
            // A stored token skips registration entirely, and only the init event is reported.
            ni stored = installationStore.load(timer);
            if (stored != null) {
                token = stored;
            } else {
                OperationTimer registerTimer = new OperationTimer();
                registerTimer.start();
                try {
                    // A fresh id is generated on each call; the single request object is what
                    // RetryPolicy retries.
                    RegistrationRequest request = new RegistrationRequest(IdGenerator.newId());
                    if (!RetryPolicy.execute(new RegistrationCall(client, request, registerTimer, 21))) {
                        // On failure the token field is left untouched and both errors are
                        // recorded on the timer.
                        registerTimer.addError(ErrorCode.RPC_EXPONENTIAL_BACKOFF_FAILED);
                        registerTimer.addError(ErrorCode.RPC_ERROR);
                    } else {
                        ni registered = client.token;
                        token = registered;
                        // Only a non-null token is saved.
                        if (registered != null) {
                            installationStore.save(registered, registerTimer);
                        }
                    }
                } finally {
                    registerTimer.stop();
                    delegate.startOperation(registerEvent, registerTimer);
                }
            }
        } finally {
            // The outer timer spans the nested registration too, so INIT is reported after
            // REGISTER_NEW_ID.
            timer.stop();
            delegate.startOperation(initEvent, timer);
        }
    }

    /**
     * Leaves every field null; getInstance fills them in.
     */
    public InstallationIdManager() {}
}
