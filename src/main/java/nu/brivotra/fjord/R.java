package nu.brivotra.fjord;

/** Application-namespaced resource IDs for the web target. */
public final class R {
  private R() {}

  public static final class string {
    public static int app_name = 2131558428;
    public static int default_server_url = 2131558443;
    public static int default_server_name = 2131558442;

    public static int nav_portal = 2131558515;
    public static int nav_bookmarks = 2131558514;
    public static int nav_status = 2131558517;
    public static int nav_settings = 2131558516;

    public static int server_offline = 2131558525;
    public static int server_online = 2131558526;
    public static int server_checking = 2131558524;

    private string() {}
  }

  public static final class drawable {
    public static int ic_launcher_background = 2131165292;
    public static int ic_launcher_foreground = 2131165293;

    public static int fjord_app_icon_1786740768799 = 2131165283;

    public static int fjord_icon_fg_1786729840937 = 2131165284;

    public static int fjord_logo_1786444360489 = 2131165285;

    public static int img_fjord_chat_icon_1786743502678 = 2131165295;

    public static int real_fjord_icon_1786740864561 = 2131165309;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131492864;
    public static int ic_launcher_round = 2131492865;

    private mipmap() {}
  }

  public static final class xml {
    public static int data_extraction_rules = 2131755009;
    public static int backup_rules = 2131755008;

    private xml() {}
  }

  public static final class color {
    public static int black = 2131034146;
    public static int white = 2131034210;

    public static int purple_200 = 2131034189;
    public static int purple_500 = 2131034190;
    public static int purple_700 = 2131034191;
    public static int teal_200 = 2131034204;
    public static int teal_700 = 2131034205;

    private color() {}
  }

  public static final class style {
    public static int Theme_App_Starting = 2131624192;

    public static int Theme_Fjord = 2131624215;

    private style() {}
  }
}
