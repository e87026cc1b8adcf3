package com.example.nettool;

@SuppressWarnings("all")
public final class R {
	private R() {}
	public static final class attr {
		private attr() {}
		public static int actualImageScaleType=2130903085;
		public static int actualImageUri=2130903086;
		public static int backgroundImage=2130903119;
		public static int fadeDuration=2130903464;
		public static int failureImage=2130903465;
		public static int failureImageScaleType=2130903466;
		public static int overlayImage=2130903901;
		public static int placeholderImage=2130903928;
		public static int placeholderImageScaleType=2130903929;
		public static int pressedStateOverlayImage=2130903967;
		public static int progressBarAutoRotateInterval=2130903969;
		public static int progressBarImage=2130903970;
		public static int progressBarImageScaleType=2130903971;
		public static int retryImage=2130904007;
		public static int retryImageScaleType=2130904008;
		public static int roundAsCircle=2130904014;
		public static int roundBottomLeft=2130904016;
		public static int roundBottomRight=2130904017;
		public static int roundTopLeft=2130904021;
		public static int roundTopRight=2130904022;
		public static int roundWithOverlayColor=2130904024;
		public static int roundedCornerRadius=2130904025;
		public static int roundingBorderColor=2130904026;
		public static int roundingBorderPadding=2130904027;
		public static int roundingBorderWidth=2130904028;
		public static int viewAspectRatio=2130904298;
	}
	public static final class id {
		private id() {}
		public static int center=2131296452;
		public static int centerCrop=2131296453;
		public static int centerInside=2131296454;
		public static int fitCenter=2131296661;
		public static int fitEnd=2131296662;
		public static int fitStart=2131296663;
		public static int fitXY=2131296665;
		public static int focusCrop=2131296679;
		public static int none=2131297005;
	}
	public static final class string {
		private string() {}
		public static int app_name=2131820573;
	}
	public static final class styleable {
		private styleable() {}
		public static int GenericDraweeHierarchy_actualImageScaleType=0;
		public static int GenericDraweeHierarchy_backgroundImage=1;
		public static int GenericDraweeHierarchy_fadeDuration=2;
		public static int GenericDraweeHierarchy_failureImage=3;
		public static int GenericDraweeHierarchy_failureImageScaleType=4;
		public static int GenericDraweeHierarchy_overlayImage=5;
		public static int GenericDraweeHierarchy_placeholderImage=6;
		public static int GenericDraweeHierarchy_placeholderImageScaleType=7;
		public static int GenericDraweeHierarchy_pressedStateOverlayImage=8;
		public static int GenericDraweeHierarchy_progressBarAutoRotateInterval=9;
		public static int GenericDraweeHierarchy_progressBarImage=10;
		public static int GenericDraweeHierarchy_progressBarImageScaleType=11;
		public static int GenericDraweeHierarchy_retryImage=12;
		public static int GenericDraweeHierarchy_retryImageScaleType=13;
		public static int GenericDraweeHierarchy_roundAsCircle=14;
		public static int GenericDraweeHierarchy_roundBottomEnd=15;
		public static int GenericDraweeHierarchy_roundBottomLeft=16;
		public static int GenericDraweeHierarchy_roundBottomRight=17;
		public static int GenericDraweeHierarchy_roundBottomStart=18;
		public static int GenericDraweeHierarchy_roundTopEnd=19;
		public static int GenericDraweeHierarchy_roundTopLeft=20;
		public static int GenericDraweeHierarchy_roundTopRight=21;
		public static int GenericDraweeHierarchy_roundTopStart=22;
		public static int GenericDraweeHierarchy_roundWithOverlayColor=23;
		public static int GenericDraweeHierarchy_roundedCornerRadius=24;
		public static int GenericDraweeHierarchy_roundingBorderColor=25;
		public static int GenericDraweeHierarchy_roundingBorderPadding=26;
		public static int GenericDraweeHierarchy_roundingBorderWidth=27;
		public static int GenericDraweeHierarchy_viewAspectRatio=28;
		public static int[] GenericDraweeHierarchy={
			2130903085, 2130903119, 2130903464, 2130903465,
			2130903466, 2130903901, 2130903928, 2130903929,
			2130903967, 2130903969, 2130903970, 2130903971,
			2130904007, 2130904008, 2130904014, 2130904015,
			2130904016, 2130904017, 2130904018, 2130904020,
			2130904021, 2130904022, 2130904023, 2130904024,
			2130904025, 2130904026, 2130904027, 2130904028,
			2130904298
		};
		public static int SimpleDraweeView_actualImageResource=0;
		public static int SimpleDraweeView_actualImageScaleType=1;
		public static int SimpleDraweeView_actualImageUri=2;
		public static int SimpleDraweeView_backgroundImage=3;
		public static int SimpleDraweeView_fadeDuration=4;
		public static int SimpleDraweeView_failureImage=5;
		public static int SimpleDraweeView_failureImageScaleType=6;
		public static int SimpleDraweeView_overlayImage=7;
		public static int SimpleDraweeView_placeholderImage=8;
		public static int SimpleDraweeView_placeholderImageScaleType=9;
		public static int SimpleDraweeView_pressedStateOverlayImage=10;
		public static int SimpleDraweeView_progressBarAutoRotateInterval=11;
		public static int SimpleDraweeView_progressBarImage=12;
		public static int SimpleDraweeView_progressBarImageScaleType=13;
		public static int SimpleDraweeView_retryImage=14;
		public static int SimpleDraweeView_retryImageScaleType=15;
		public static int SimpleDraweeView_roundAsCircle=16;
		public static int SimpleDraweeView_roundBottomEnd=17;
		public static int SimpleDraweeView_roundBottomLeft=18;
		public static int SimpleDraweeView_roundBottomRight=19;
		public static int SimpleDraweeView_roundBottomStart=20;
		public static int SimpleDraweeView_roundTopEnd=21;
		public static int SimpleDraweeView_roundTopLeft=22;
		public static int SimpleDraweeView_roundTopRight=23;
		public static int SimpleDraweeView_roundTopStart=24;
		public static int SimpleDraweeView_roundWithOverlayColor=25;
		public static int SimpleDraweeView_roundedCornerRadius=26;
		public static int SimpleDraweeView_roundingBorderColor=27;
		public static int SimpleDraweeView_roundingBorderPadding=28;
		public static int SimpleDraweeView_roundingBorderWidth=29;
		public static int SimpleDraweeView_viewAspectRatio=30;
		public static int[] SimpleDraweeView={
			2130903084, 2130903085, 2130903086, 2130903119,
			2130903464, 2130903465, 2130903466, 2130903901,
			2130903928, 2130903929, 2130903967, 2130903969,
			2130903970, 2130903971, 2130904007, 2130904008,
			2130904014, 2130904015, 2130904016, 2130904017,
			2130904018, 2130904020, 2130904021, 2130904022,
			2130904023, 2130904024, 2130904025, 2130904026,
			2130904027, 2130904028, 2130904298
		};
	}
}
