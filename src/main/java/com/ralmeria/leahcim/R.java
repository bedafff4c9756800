package com.ralmeria.leahcim;

/**
 * A generated class listing the resource consts used by the application
 */
public final class R {
  private R() {}

  public static final class raw {
    public static int approval_alert = 2131558400;
    public static int phrase_attention = 2131558401;
    public static int phrase_autobuilder = 2131558402;
    public static int phrase_build_done = 2131558403;
    public static int phrase_over_here = 2131558404;
    public static int phrase_server_offline = 2131558405;
    public static int phrase_wife = 2131558406;

    private raw() {}
  }

  public static final class style {
    public static int Theme_Leahcim = 2131689743;

    private style() {}
  }
}
