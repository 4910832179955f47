package app.dorverex.field;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int black = 0x7f020002;

    public static int dorverex_danger = 0x7f020012;

    public static int dorverex_dark = 0x7f020013;

    public static int dorverex_info = 0x7f020014;

    public static int dorverex_light = 0x7f020015;

    public static int dorverex_primary = 0x7f020016;

    public static int dorverex_primary_dark = 0x7f020017;

    public static int dorverex_success = 0x7f020018;

    public static int dorverex_warning = 0x7f020019;

    public static int dorverex_white = 0x7f02001a;

    public static int white = 0x7f020021;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_account_box = 0x7f040016;

    public static int ic_favorite = 0x7f04001d;

    public static int ic_home = 0x7f04001e;

    public static int ic_launcher_background = 0x7f04001f;

    public static int ic_dorverex_logo = 0x7f040020;

    public static int dorverex_logo = 0x7f04002e;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f080000;

    public static int ic_launcher_foreground = 0x7f080001;

    public static int ic_launcher_round = 0x7f080002;

    public static int dorverex_logo = 0x7f080003;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f090001;
  }

  public static final class style {
    private style() {}

    public static int Theme_Dorverex = 0x7f0a000a;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 0x7f0c0000;

    public static int data_extraction_rules = 0x7f0c0001;

    public static int file_paths = 0x7f0c0002;

    public static int network_security_config = 0x7f0c0003;
  }
}
