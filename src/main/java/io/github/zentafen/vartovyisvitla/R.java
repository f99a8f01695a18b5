package io.github.zentafen.vartovyisvitla;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int emerald = 0x7f040004;
    public static int ground = 0x7f04002d;
    public static int icon_background = 0x7f04002e;
    public static int night = 0x7f04002f;
  }

  public static final class drawable {
    private drawable() {}

    public static int bg_xiaomi_autostart = 0x7f060002;
    public static int bg_xiaomi_battery = 0x7f060003;
    public static int bg_xiaomi_energy = 0x7f060004;
    public static int bg_xiaomi_pin = 0x7f060005;
    public static int ic_refresh = 0x7f060029;
    public static int ic_stat_bolt = 0x7f06002a;
    public static int logo = 0x7f06002b;
    public static int splash_none = 0x7f060039;
    public static int splash_owl = 0x7f06003a;
    public static int widget_dial_preview = 0x7f06003b;
    public static int widget_loading_background = 0x7f06003c;
    public static int widget_small_card_preview = 0x7f06003d;
    public static int widget_small_preview = 0x7f06003e;
    public static int widget_wide_card_preview = 0x7f06003f;
    public static int widget_wide_preview = 0x7f060040;
  }

  public static final class layout {
    private layout() {}

    public static int widget_loading = 0x7f0a0492;
    public static int widget_wide_preview = 0x7f0a0493;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0b0000;
    public static int ic_launcher_foreground = 0x7f0b0001;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0d0003;
    public static int widget_dial_description = 0x7f0d0066;
    public static int widget_dial_name = 0x7f0d0067;
    public static int widget_small_card_description = 0x7f0d0068;
    public static int widget_small_card_name = 0x7f0d0069;
    public static int widget_small_description = 0x7f0d006a;
    public static int widget_small_name = 0x7f0d006b;
    public static int widget_wide_card_description = 0x7f0d006c;
    public static int widget_wide_card_name = 0x7f0d006d;
    public static int widget_wide_description = 0x7f0d006e;
    public static int widget_wide_name = 0x7f0d006f;
  }

  public static final class style {
    private style() {}

    public static int Theme_VartovyiSvitla = 0x7f0e0029;
    public static int Theme_VartovyiSvitla_Window = 0x7f0e002a;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 0x7f100000;
    public static int data_extraction_rules = 0x7f100001;
    public static int shared_files = 0x7f100002;
    public static int widget_dial_info = 0x7f100003;
    public static int widget_small_card_info = 0x7f100004;
    public static int widget_small_info = 0x7f100005;
    public static int widget_wide_card_info = 0x7f100006;
    public static int widget_wide_info = 0x7f100007;
  }
}
