package com.anahata.util.model;

/**
 * Stand-in for the outside library's Activatable, which no registry serves: only the member that
 * DefaultController calls.
 */
public interface Activatable {
    boolean isActive();
}
