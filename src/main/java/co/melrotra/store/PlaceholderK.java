package co.melrotra.store;

public abstract class PlaceholderK {}
