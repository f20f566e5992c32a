package com.quavafen.campus;

public final class R {

	private R() {}

	public static final class drawable {
		private drawable() {}
		public static int icon=0x7f0800f7;
		public static int splash=0x7f08014c;
		public static int splash_for_android11=0x7f08014d;
	}
	public static final class style {
		private style() {}
		public static int DCloudActivityTheme=0x7f1200ea;
		public static int DCloudActivityWithSPlashTheme=0x7f1200eb;
		public static int DCloudSplashTheme=0x7f1200ec;
		public static int DCloudTranslucentTheme=0x7f1200ef;
	}
	public static final class string {
		private string() {}
		public static int app_name=0x7f11001c;
		public static int dcloud_permission_read_phone_state_message=0x7f110126;
		public static int dcloud_permission_write_external_storage_message=0x7f110127;
	}
}
