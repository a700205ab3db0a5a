package com.veltero.app;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int activityBackground = 0x7f06001b;
    public static int colorPrimary = 0x7f060033;
    public static int iconBackground = 0x7f060064;
    public static int splashscreen_background = 0x7f0603ae;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 0x7f080095;
    public static int rn_edit_text_material = 0x7f0800ee;
    public static int splashscreen_logo = 0x7f0800ef;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0e0000;
    public static int ic_launcher_background = 0x7f0e0001;
    public static int ic_launcher_foreground = 0x7f0e0002;
    public static int ic_launcher_monochrome = 0x7f0e0003;
    public static int ic_launcher_round = 0x7f0e0004;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 0x7f0a0045;
  }

  public static final class raw {
    private raw() {}

    public static int keep = 0x7f100000;
    public static int node_modules_expogooglefonts_geist_100thin_geist_100thin = 0x7f100001;
    public static int node_modules_expogooglefonts_geist_100thin_italic_geist_100thin_italic = 0x7f100002;
    public static int node_modules_expogooglefonts_geist_200extralight_geist_200extralight = 0x7f100003;
    public static int node_modules_expogooglefonts_geist_200extralight_italic_geist_200extralight_italic = 0x7f100004;
    public static int node_modules_expogooglefonts_geist_300light_geist_300light = 0x7f100005;
    public static int node_modules_expogooglefonts_geist_300light_italic_geist_300light_italic = 0x7f100006;
    public static int node_modules_expogooglefonts_geist_400regular_geist_400regular = 0x7f100007;
    public static int node_modules_expogooglefonts_geist_400regular_italic_geist_400regular_italic = 0x7f100008;
    public static int node_modules_expogooglefonts_geist_500medium_geist_500medium = 0x7f100009;
    public static int node_modules_expogooglefonts_geist_500medium_italic_geist_500medium_italic = 0x7f10000a;
    public static int node_modules_expogooglefonts_geist_600semibold_geist_600semibold = 0x7f10000b;
    public static int node_modules_expogooglefonts_geist_600semibold_italic_geist_600semibold_italic = 0x7f10000c;
    public static int node_modules_expogooglefonts_geist_700bold_geist_700bold = 0x7f10000d;
    public static int node_modules_expogooglefonts_geist_700bold_italic_geist_700bold_italic = 0x7f10000e;
    public static int node_modules_expogooglefonts_geist_800extrabold_geist_800extrabold = 0x7f10000f;
    public static int node_modules_expogooglefonts_geist_800extrabold_italic_geist_800extrabold_italic = 0x7f100010;
    public static int node_modules_expogooglefonts_geist_900black_geist_900black = 0x7f100011;
    public static int node_modules_expogooglefonts_geist_900black_italic_geist_900black_italic = 0x7f100012;
    public static int node_modules_expogooglefonts_geistmono_100thin_geistmono_100thin = 0x7f100013;
    public static int node_modules_expogooglefonts_geistmono_100thin_italic_geistmono_100thin_italic = 0x7f100014;
    public static int node_modules_expogooglefonts_geistmono_200extralight_geistmono_200extralight = 0x7f100015;
    public static int node_modules_expogooglefonts_geistmono_200extralight_italic_geistmono_200extralight_italic = 0x7f100016;
    public static int node_modules_expogooglefonts_geistmono_300light_geistmono_300light = 0x7f100017;
    public static int node_modules_expogooglefonts_geistmono_300light_italic_geistmono_300light_italic = 0x7f100018;
    public static int node_modules_expogooglefonts_geistmono_400regular_geistmono_400regular = 0x7f100019;
    public static int node_modules_expogooglefonts_geistmono_400regular_italic_geistmono_400regular_italic = 0x7f10001a;
    public static int node_modules_expogooglefonts_geistmono_500medium_geistmono_500medium = 0x7f10001b;
    public static int node_modules_expogooglefonts_geistmono_500medium_italic_geistmono_500medium_italic = 0x7f10001c;
    public static int node_modules_expogooglefonts_geistmono_600semibold_geistmono_600semibold = 0x7f10001d;
    public static int node_modules_expogooglefonts_geistmono_600semibold_italic_geistmono_600semibold_italic = 0x7f10001e;
    public static int node_modules_expogooglefonts_geistmono_700bold_geistmono_700bold = 0x7f10001f;
    public static int node_modules_expogooglefonts_geistmono_700bold_italic_geistmono_700bold_italic = 0x7f100020;
    public static int node_modules_expogooglefonts_geistmono_800extrabold_geistmono_800extrabold = 0x7f100021;
    public static int node_modules_expogooglefonts_geistmono_800extrabold_italic_geistmono_800extrabold_italic = 0x7f100022;
    public static int node_modules_expogooglefonts_geistmono_900black_geistmono_900black = 0x7f100023;
    public static int node_modules_expogooglefonts_geistmono_900black_italic_geistmono_900black_italic = 0x7f100024;
    public static int node_modules_expogooglefonts_outfit_100thin_outfit_100thin = 0x7f100025;
    public static int node_modules_expogooglefonts_outfit_200extralight_outfit_200extralight = 0x7f100026;
    public static int node_modules_expogooglefonts_outfit_300light_outfit_300light = 0x7f100027;
    public static int node_modules_expogooglefonts_outfit_400regular_outfit_400regular = 0x7f100028;
    public static int node_modules_expogooglefonts_outfit_500medium_outfit_500medium = 0x7f100029;
    public static int node_modules_expogooglefonts_outfit_600semibold_outfit_600semibold = 0x7f10002a;
    public static int node_modules_expogooglefonts_outfit_700bold_outfit_700bold = 0x7f10002b;
    public static int node_modules_expogooglefonts_outfit_800extrabold_outfit_800extrabold = 0x7f10002c;
    public static int node_modules_expogooglefonts_outfit_900black_outfit_900black = 0x7f10002d;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f11001d;
    public static int react_native_dev_server_ip = 0x7f1100e2;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f12000d;
    public static int Theme_App_SplashScreen = 0x7f12025a;
  }
}
