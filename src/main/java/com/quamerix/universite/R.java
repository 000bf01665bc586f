package com.quamerix.universite;

public final class R {
  private R() {}

  public static final class color {
    private color() {}
    public static int ic_launcher_background = 0x7f060044;
  }

  public static final class drawable {
    private drawable() {}
    public static int ic_launcher_background = 0x7f080077;
    public static int ic_launcher_foreground = 0x7f080078;
    public static int ic_stat_quamerix = 0x7f080079;
    public static int logo_quamerix_black = 0x7f08007b;
    public static int splash = 0x7f080089;
    public static int splash_logo = 0x7f08008a;
    public static int splash_logo_black = 0x7f08008b;
    public static int splash_logo_white = 0x7f08008c;
    public static int splash_logo_white_inset = 0x7f08008d;
  }

  public static final class id {
    private id() {}
    public static int webview = 0x7f0900cd;
    public static int widget_badge = 0x7f0900cf;
    public static int widget_card_click = 0x7f0900d0;
    public static int widget_counter = 0x7f0900d1;
    public static int widget_cover_image = 0x7f0900d2;
    public static int widget_next_btn = 0x7f0900d3;
    public static int widget_prev_btn = 0x7f0900d4;
    public static int widget_root = 0x7f0900d5;
    public static int widget_subtitle = 0x7f0900d6;
    public static int widget_title = 0x7f0900d7;
  }

  public static final class layout {
    private layout() {}
    public static int activity_main = 0x7f0c001c;
    public static int quamerix_slider_widget = 0x7f0c001d;
    public static int capacitor_bridge_layout_main = 0x7f0c001e;
  }

  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 0x7f0d0000;
    public static int ic_launcher_foreground = 0x7f0d0001;
    public static int ic_launcher_round = 0x7f0d0002;
  }

  public static final class string {
    private string() {}
    public static int app_name = 0x7f0f001c;
    public static int custom_url_scheme = 0x7f0f0037;
    public static int default_web_client_id = 0x7f0f0039;
    public static int gcm_defaultSenderId = 0x7f0f0042;
    public static int google_api_key = 0x7f0f0046;
    public static int google_app_id = 0x7f0f0047;
    public static int google_crash_reporting_api_key = 0x7f0f0048;
    public static int google_storage_bucket = 0x7f0f0049;
    public static int package_name = 0x7f0f004b;
    public static int project_id = 0x7f0f004c;
    public static int title_activity_main = 0x7f0f004f;
  }

  public static final class style {
    private style() {}
    public static int AppTheme = 0x7f100005;
    public static int AppTheme_NoActionBar = 0x7f100006;
    public static int AppTheme_NoActionBarLaunch = 0x7f100007;
  }

  public static final class xml {
    private xml() {}
    public static int quamerix_slider_widget_info = 0x7f120000;
    public static int config = 0x7f120001;
    public static int file_paths = 0x7f120002;
  }
}
