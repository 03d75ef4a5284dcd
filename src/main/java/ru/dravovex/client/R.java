package ru.dravovex.client;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int bg=0x7f020002;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background=0x7f040007;

    public static int ic_launcher_foreground=0x7f040008;

    public static int ic_launcher_monochrome=0x7f040009;

    public static int ic_notif=0x7f04000a;
  }

  public static final class font {
    private font() {}

    public static int jetbrains_mono_medium=0x7f050000;

    public static int jetbrains_mono_regular=0x7f050001;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher=0x7f090000;

    public static int ic_launcher_round=0x7f090001;
  }

  public static final class string {
    private string() {}

    public static int app_name=0x7f0a0001;

    public static int disconnect=0x7f0a000d;

    public static int notif_channel=0x7f0a004b;

    public static int notif_connected=0x7f0a004c;

    public static int notif_connecting=0x7f0a004d;

    public static int notif_tg=0x7f0a004e;
  }

  public static final class style {
    private style() {}

    public static int Theme_Pride=0x7f0b0008;
  }
}
