/*
 * Pairs each logic sort with the stage and lifetime it is compiled at and the ones it runs at.
 * fromStageLifetime goes the other way, but only for the three sorts whose compile and run values
 * are the same. FINAL with TRANSACTION, or a null argument, gives none, and the two after-fixpoint
 * sorts are never returned by it.
 */
package com.dalbelix.compiler;

import com.dalbelix.datastructure.Option;

public enum LogicSort {
    ACTIVE
        {
            @Override
            public Stage getCompileStage() {
                return Stage.FINAL;
            }

            @Override
            public Lifetime getCompileLifetime() {
                return Lifetime.DATABASE;
            }

            @Override
            public Stage getRunStage() {
                return Stage.FINAL;
            }

            @Override
            public Lifetime getRunLifetime() {
                return Lifetime.DATABASE;
            }
        },
    INACTIVE
        {
            @Override
            public Stage getCompileStage() {
                return Stage.INITIAL;
            }

            @Override
            public Lifetime getCompileLifetime() {
                return Lifetime.DATABASE;
            }

            @Override
            public Stage getRunStage() {
                return Stage.INITIAL;
            }

            @Override
            public Lifetime getRunLifetime() {
                return Lifetime.DATABASE;
            }
        },
    EXECUTE
        {
            @Override
            public Stage getCompileStage() {
                return Stage.INITIAL;
            }

            @Override
            public Lifetime getCompileLifetime() {
                return Lifetime.TRANSACTION;
            }

            @Override
            public Stage getRunStage() {
                return Stage.INITIAL;
            }

            @Override
            public Lifetime getRunLifetime() {
                return Lifetime.TRANSACTION;
            }
        },
    /**
     * Compiled at INITIAL but run at FINAL, unlike INACTIVE, which uses INITIAL for both.
     */
    INACTIVE_AFTER_FIXPOINT
        {
            @Override
            public Stage getCompileStage() {
                return Stage.INITIAL;
            }

            @Override
            public Lifetime getCompileLifetime() {
                return Lifetime.DATABASE;
            }

            @Override
            public Stage getRunStage() {
                return Stage.FINAL;
            }

            @Override
            public Lifetime getRunLifetime() {
                return Lifetime.DATABASE;
            }
        },
    /**
     * Like EXECUTE, it is compiled and run with TRANSACTION lifetime, but its run stage is FINAL
     * rather than INITIAL.
     */
    EXECUTE_AFTER_FIXPOINT
        {
            @Override
            public Stage getCompileStage() {
                return Stage.INITIAL;
            }

            @Override
            public Lifetime getCompileLifetime() {
                return Lifetime.TRANSACTION;
            }

            @Override
            public Stage getRunStage() {
                return Stage.FINAL;
            }

            @Override
            public Lifetime getRunLifetime() {
                return Lifetime.TRANSACTION;
            }
        };

    /**
     * Checks are exact equality on both arguments. For example, INITIAL with DATABASE gives
     * INACTIVE, never INACTIVE_AFTER_FIXPOINT, even though both share those compile values.
     */
    public static Option<LogicSort> fromStageLifetime(Stage stage,
                                                      Lifetime lifetime) {
        if (stage == Stage.FINAL && lifetime == Lifetime.DATABASE) {
            return Option.some(ACTIVE);
        }
        if (stage == Stage.INITIAL && lifetime == Lifetime.DATABASE) {
            return Option.some(INACTIVE);
        }
        if (stage == Stage.INITIAL && lifetime == Lifetime.TRANSACTION) {
            return Option.some(EXECUTE);
        }
        return Option.none();
    }
        
    /**
     * Every constant implements all four getters, so callers can read them on any sort without a
     * null check.
     */
    public abstract Stage getCompileStage();

    public abstract Lifetime getCompileLifetime();

    public abstract Stage getRunStage();

    public abstract Lifetime getRunLifetime();
}
