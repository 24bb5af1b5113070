package androidx.room;

import androidx.annotation.NonNull;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.disposables.Disposables;

import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Stand-in for androidx.room:room-rxjava2's RxRoom (the served 2.0.0 lacks this 4-argument form): only
 * createFlowable(db, inTransaction, tables, callable), which KeyDao_Impl calls. The Flowable runs the query on
 * subscription and again whenever one of the tables changes, on the database's query executor.
 */
public final class RxRoom {
    private RxRoom() {
    }

    public static <T> Flowable<T> createFlowable(final RoomDatabase database, final boolean inTransaction,
                                                 final String[] tableNames, final Callable<T> callable) {
        Flowable<Object> changes = Flowable.create(emitter -> {
            final InvalidationTracker.Observer observer = new InvalidationTracker.Observer(tableNames) {
                @Override
                public void onInvalidated(@NonNull Set<String> tables) {
                    if (!emitter.isCancelled()) {
                        emitter.onNext(tables);
                    }
                }
            };
            database.getInvalidationTracker().addObserver(observer);
            emitter.setDisposable(Disposables.fromAction(() -> database.getInvalidationTracker().removeObserver(observer)));
            emitter.onNext(tableNames);
        }, BackpressureStrategy.LATEST);
        // Unlike Room's RxRoom, there is no unsubscribeOn, so the observer is removed on whichever
        // thread cancels.
        return changes
                .subscribeOn(io.reactivex.schedulers.Schedulers.from(database.getQueryExecutor()))
                .observeOn(io.reactivex.schedulers.Schedulers.from(database.getQueryExecutor()))
                .concatMapMaybe(ignored -> io.reactivex.Maybe.fromCallable(() -> inTransaction
                        ? database.runInTransaction(callable) : callable.call()));
    }
}
