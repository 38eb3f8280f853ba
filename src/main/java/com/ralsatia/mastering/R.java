package com.ralsatia.mastering;

public final class R {

	private R() {}

	public static final class drawable {
		public static int icon_small = 0x7f060054;

		private drawable() {}
	}

	public static final class layout {
		public static int main = 0x7f09001c;

		private layout() {}
	}

	public static final class string {
		public static int nosdcard = 0x7f0a002b;
		public static int ok = 0x7f0a002c;
		public static int exit = 0x7f0a002a;
		public static int app_label = 0x7f0a0028;
		public static int app_description = 0x7f0a0027;
		public static int app_name = 0x7f0a0029;

		private string() {}
	}

	public static final class xml {
		public static int provider_paths = 0x7f0d0000;

		private xml() {}
	}
	
}
