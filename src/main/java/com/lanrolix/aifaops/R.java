package com.lanrolix.aifaops;

public final class R {
	public static final class color {
		public static final int marca=0x7f080000;
	}
	public static final class drawable {
		public static final int ic_frente=0x7f020001;
		public static final int ic_aviso=0x7f020000;
	}
	public static final class mipmap {
		public static final int ic_app=0x7f030000;
	}
	public static final class raw {
		public static final int aviso_aifa=0x7f040000;
	}
	public static final class string {
		public static final int app_name=0x7f050000;
	}
	public static final class style {
		public static final int App=0x7f060000;
	}
	public static final class xml {
		public static final int red=0x7f070000;
	}
}
