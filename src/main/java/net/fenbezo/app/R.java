package net.fenbezo.app;

public final class R {
  private R() {
  }

  public static final class drawable {
    public static int app_icon = 0x7f070052;
    public static int app_icon_rounded = 0x7f070053;
    public static int ic_app = 0x7f070071;

    private drawable() {
    }
  }

  public static final class string {
    public static int app_name = 0x7f0d001e;

    private string() {
    }
  }

  public static final class xml {
    public static int backup_rules = 0x7f100000;
    public static int data_extraction_rules = 0x7f100002;
    public static int file_paths = 0x7f100003;
    public static int network_security_config = 0x7f100005;

    private xml() {
    }
  }

  public static final class style {
    public static int Theme_Fenbezo = 0x7f0e010e;

    private style() {
    }
  }

  public static final class raw {
    public static int fill_success = 0x7f0c0002;
    public static int shake_arrow_impact = 0x7f0c0003;
    public static int shake_bottle = 0x7f0c0004;
    public static int shake_burning_arrow = 0x7f0c0005;
    public static int shake_cereal = 0x7f0c0006;
    public static int shake_coin = 0x7f0c0007;
    public static int shake_egg = 0x7f0c0008;
    public static int shake_lock = 0x7f0c0009;
    public static int shake_pills = 0x7f0c000a;
    public static int shake_rattle = 0x7f0c000b;
    public static int shake_reload = 0x7f0c000c;
    public static int shake_sword_clash = 0x7f0c000d;
    public static int shake_sword_draw = 0x7f0c000e;

    private raw() {
    }
  }
}
