/*
 * Names three lifetimes, each paired with a fixed source spelling. fromSourceString scans every
 * value and needs an exact, case-sensitive match with that spelling. It returns none for any other
 * text, including "Transaction".
 */
package com.dalbelix.compiler;

import com.dalbelix.datastructure.Option;

public enum Lifetime {
    TRANSACTION
        {
            @Override
            public String toSourceString() {
                return "TransactionLifetime";
            }
        },
    SESSION
        {
            @Override
            public String toSourceString() {
                return "SessionLifetime";
            }
        },
    DATABASE
        {
            @Override
            public String toSourceString() {
                return "DatabaseLifetime";
            }
        };

    public abstract String toSourceString();

    public static Option<Lifetime> fromSourceString(String s) {
        assert s != null;

        for (Lifetime p : values()) {
            if (p.toSourceString().equals(s)) {
                return Option.some(p);
            }
        }

        return Option.none();
    }
}
