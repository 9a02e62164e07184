package unnamed;

/**
 * The transport a speed-server profile is prepared for.
 */
public enum m2 {
    UDP,
    TCP
}
