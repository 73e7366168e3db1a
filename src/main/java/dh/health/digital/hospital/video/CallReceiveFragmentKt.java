package dh.health.digital.hospital.video;

/**
 * Holds only two private key constants; it has no members or methods.
 */
public final class CallReceiveFragmentKt {
   private static final String ARG_PARAM1 = "param1";
   private static final String ARG_PARAM2 = "param2";
}
