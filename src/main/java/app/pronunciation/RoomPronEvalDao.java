package app.pronunciation;

import android.content.Context;
import android.os.CancellationSignal;
import android.util.SparseArray;

import app.async.Resumable;
import app.async.impl.ResumableBase;
import app.async.impl.SuspendBlock;
import app.cache.query.DeleteByIdAndKeyCallable;
import app.cache.query.DeleteByIdCallable;
import app.cache.query.PronEvalQueryCallable;
import app.cache.query.RegistrationCall;
import app.cache.write.InsertCallable;
import app.config.ServiceConfig;
import app.context.ComponentRegistry;
import app.core.TaggedDelegate;
import app.pool.ObjectPool;
import app.util.Checks;

import com.google.android.gms.internal.mlkit_vision_internal_vkp.ni;
import com.velnonex.smartdict.storage.cache.PronEvalDao;
import com.velnonex.smartdict.storage.cache.PronEvalEntity;
import com.velnonex.smartdict.storage.cache.SmartDictDatabase_Impl;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * The four Object fields hold different types depending on how the instance was built. Every
 * method casts them, so calling a method meant for another setup fails with ClassCastException.
 */
public final class RoomPronEvalDao implements PronEvalDao {
    public static RoomPronEvalDao instance;
    public Object store;
    public Object graph;
    public Object listener;
    public Object token;

    /**
     * Variant 6 sets graph to an l_2, which topologicalVisit requires. Every other value gets the
     * alternative collections.
     */
    public RoomPronEvalDao(int variant) {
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
     * Synchronized so concurrent first calls build only one instance. The delegate handed to the
     * client is also kept as listener. token stays null until registerInstallation runs.
     */
    public static synchronized RoomPronEvalDao getInstance() {
        if (instance == null) {
            Context context = (Context) ComponentRegistry.getInstance().get(Context.class);
            ServiceConfig config = InstallationDefaults.CONFIG;
            RoomPronEvalDao dao = new RoomPronEvalDao();
            TaggedDelegate delegate = new TaggedDelegate(11);
            dao.listener = delegate;
            dao.graph = new InstallationStore(context);
            dao.store = new InstallationClient(config, delegate);
            instance = dao;
        }
        return instance;
    }

    @Override
    public Object getRoundsAscending(String wordKey, int limit, Resumable continuation) {
        // The leading count equals the number of ? placeholders. Bind indexes are 1-based.
        androidx.room.t_2 query = androidx.room.t_2.b(2,
                "SELECT * FROM pron_eval WHERE wordKey = ? ORDER BY roundIndex ASC LIMIT ?");
        query.d(1, wordKey);
        query.w(2, limit);
        CancellationSignal signal = new CancellationSignal();
        // Each query gives PronEvalQueryCallable its own trailing number, 0 to 5. Keep that number
        // paired with its SQL.
        return androidx.room.e_2.a((SmartDictDatabase_Impl) store, signal, new PronEvalQueryCallable(this, query, 2), (ResumableBase) continuation);
    }

    @Override
    public Object insert(PronEvalEntity entity, Resumable continuation) {
        return androidx.room.e_2.b((SmartDictDatabase_Impl) store, new InsertCallable(this, 3, entity), (ResumableBase) continuation);
    }

    @Override
    public Object getRoundsDescending(String wordKey, SuspendBlock continuation) {
        androidx.room.t_2 query = androidx.room.t_2.b(1,
                "SELECT * FROM pron_eval WHERE wordKey = ? ORDER BY roundIndex DESC");
        query.d(1, wordKey);
        CancellationSignal signal = new CancellationSignal();
        return androidx.room.e_2.a((SmartDictDatabase_Impl) store, signal, new PronEvalQueryCallable(this, query, 5), continuation);
    }

    @Override
    public Object countForWord(String wordKey, Resumable continuation) {
        androidx.room.t_2 query = androidx.room.t_2.b(1, "SELECT COUNT(*) FROM pron_eval WHERE wordKey = ?");
        query.d(1, wordKey);
        CancellationSignal signal = new CancellationSignal();
        return androidx.room.e_2.a((SmartDictDatabase_Impl) store, signal, new PronEvalQueryCallable(this, query, 0), (ResumableBase) continuation);
    }

    @Override
    public Object deleteById(long id, ResumableBase continuation) {
        return androidx.room.e_2.b((SmartDictDatabase_Impl) store, new DeleteByIdCallable(this, id), continuation);
    }

    @Override
    public Object getMaxRoundIndex(String wordKey, Resumable continuation) {
        // COALESCE makes a word with no rows yield 0 instead of NULL.
        androidx.room.t_2 query = androidx.room.t_2.b(1,
                "SELECT COALESCE(MAX(roundIndex), 0) FROM pron_eval WHERE wordKey = ?");
        query.d(1, wordKey);
        CancellationSignal signal = new CancellationSignal();
        return androidx.room.e_2.a((SmartDictDatabase_Impl) store, signal, new PronEvalQueryCallable(this, query, 1), (ResumableBase) continuation);
    }

    @Override
    public Object deleteByIdAndKey(String wordKey, long id, Resumable continuation) {
        return androidx.room.e_2.b((SmartDictDatabase_Impl) store, new DeleteByIdAndKeyCallable(this, id, wordKey), (ResumableBase) continuation);
    }

    @Override
    public Object countAll(Resumable continuation) {
        androidx.room.t_2 query = androidx.room.t_2.b(0, "SELECT COUNT(*) FROM pron_eval");
        CancellationSignal signal = new CancellationSignal();
        return androidx.room.e_2.a((SmartDictDatabase_Impl) store, signal, new PronEvalQueryCallable(this, query, 3), (ResumableBase) continuation);
    }

    @Override
    public Object getLeastRecentlyUsed(int limit, Resumable continuation) {
        // Rows with equal lastUsedAt come out older createdAt first.
        androidx.room.t_2 query = androidx.room.t_2.b(1,
                "SELECT * FROM pron_eval ORDER BY lastUsedAt ASC, createdAt ASC LIMIT ?");
        query.w(1, limit);
        CancellationSignal signal = new CancellationSignal();
        return androidx.room.e_2.a((SmartDictDatabase_Impl) store, signal, new PronEvalQueryCallable(this, query, 4), (ResumableBase) continuation);
    }

    /**
     * Depth-first visit. visiting holds the nodes on the current path, so meeting one of them
     * again means a cycle. A node is appended only after everything it points to, so A→B→C yields
     * [C, B, A]. Nodes already in sorted are skipped, so shared targets appear once.
     */
    public void topologicalVisit(Object node, ArrayList sorted, HashSet visiting) {
        if (sorted.contains(node)) {
            return;
        }
        if (visiting.contains(node)) {
            throw new RuntimeException("This graph contains cyclic dependencies");
        }
        visiting.add(node);
        ArrayList edges = (ArrayList) ((androidx.collection.l_2) graph).get(node);
        // A node with no entry in graph counts as having no edges.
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
        // Fails unless registerInstallation has already set a token.
        Checks.checkState(current != null);
        Checks.checkState((ni) this.token != null);
        ni existing = (ni) this.token;
        // Refresh only once the current token has expired.
        if (System.currentTimeMillis() >= existing.c) {
            OperationTimer timer = new OperationTimer();
            timer.start();
            try {
                boolean refreshed;
                // With no token on the client no refresh is tried. After a skipped or failed
                // refresh, the existing token is kept and still returned.
                if (client.token == null) {
                    refreshed = false;
                } else {
                    refreshed = RetryPolicy.execute(new android.support.v4.media.f_2(client, 17, timer));
                    if (!refreshed) {
                        ErrorCode error = ErrorCode.RPC_EXPONENTIAL_BACKOFF_FAILED;
                        timer.errors.record(error);
                    }
                }
                if (refreshed) {
                    this.token = client.token;
                }
            } finally {
                // In finally so the attempt is timed and reported under the refresh event even
                // when the call throws.
                timer.stop();
                delegate.startOperation(event, timer);
            }
        }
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
            // A stored token wins. A new id is registered only when nothing is stored.
            ni stored = installationStore.load(timer);
            if (stored != null) {
                token = stored;
            } else {
                OperationTimer registerTimer = new OperationTimer();
                registerTimer.start();
                try {
                    RegistrationRequest request = new RegistrationRequest(IdGenerator.newId());
                    if (!RetryPolicy.execute(new RegistrationCall(client, request, registerTimer, 21))) {
                        // On failure token stays unchanged and nothing is saved.
                        registerTimer.addError(ErrorCode.RPC_EXPONENTIAL_BACKOFF_FAILED);
                        registerTimer.addError(ErrorCode.RPC_ERROR);
                    } else {
                        ni registered = client.token;
                        token = registered;
                        // Saved only when the client holds a token after a successful call.
                        if (registered != null) {
                            installationStore.save(registered, registerTimer);
                        }
                    }
                } finally {
                    // Each finally reports its own timer, the registration event before the init
                    // event, even when an exception escapes.
                    registerTimer.stop();
                    delegate.startOperation(registerEvent, registerTimer);
                }
            }
        } finally {
            timer.stop();
            delegate.startOperation(initEvent, timer);
        }
    }

    /**
     * Leaves every field null. getInstance assigns them after construction.
     */
    public RoomPronEvalDao() {}
}
