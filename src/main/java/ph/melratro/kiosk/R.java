package ph.melratro.kiosk;

public final class R {
  private R() {}

  public static final class raw {
    private raw() {}
    public static int melratro_ad = 0x7f0c0000;
  }

  public static final class string {
    private string() {}
    public static int admin_desc = 0x7f0d001b;
    public static int app_name = 0x7f0d001d;
  }

  public static final class style {
    private style() {}
    public static int Theme_MelraTroKiosk = 0x7f0e010a;
  }

  public static final class xml {
    private xml() {}
    public static int device_admin = 0x7f100000;
  }
}
