package com.galravan.radar.memory.leak;

public final class Preconditions {

    private Preconditions() {
    }

    /**
     * Returns instance unless it's null.
     *
     * @throws NullPointerException naming the argument if instance is null
     */
    public static <T> T checkNotNull(T instance, String name) {
        if (instance == null) {
            throw new NullPointerException(name + " must not be null");
        }
        return instance;
    }
}
