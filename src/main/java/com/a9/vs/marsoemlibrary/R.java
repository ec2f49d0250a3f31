package com.a9.vs.marsoemlibrary;

public final class R {
    private R() {
    }

    public static final class styleable {
        public static final int ColorStateListItem_alpha = 2;
        public static final int ColorStateListItem_android_alpha = 1;
        public static final int ColorStateListItem_android_color = 0;
        public static final int[] ColorStateListItem = new int[]{16843173, 16843551, 2130903040};

        private styleable() {
        }
    }

    public static final class string {
        public static final int status_bar_notification_info_overflow = 2131624501;

        private string() {
        }
    }

    public static final class layout {
        public static final int notification_media_action = 2131296282;
        public static final int notification_media_cancel_action = 2131296283;
        public static final int notification_template_big_media = 2131296284;
        public static final int notification_template_big_media_narrow = 2131296286;
        public static final int notification_template_media = 2131296291;
        public static final int notification_template_part_chronometer = 2131296293;
        public static final int notification_template_part_time = 2131296294;

        private layout() {
        }
    }

    public static final class integer {
        public static final int cancel_button_image_alpha = 2131230720;
        public static final int status_bar_notification_info_maxnum = 2131230723;

        private integer() {
        }
    }

    public static final class id {
        public static final int action0 = 2131165193;
        public static final int action_divider = 2131165196;
        public static final int alertTitle = 2131165202;
        public static final int bottom = 2131165213;
        public static final int cancel_action = 2131165233;
        public static final int chronometer = 2131165239;
        public static final int end = 2131165280;
        public static final int end_padder = 2131165281;
        public static final int icon = 2131165291;
        public static final int image = 2131165293;
        public static final int info = 2131165297;
        public static final int line1 = 2131165310;
        public static final int line3 = 2131165311;
        public static final int media_actions = 2131165314;
        public static final int none = 2131165321;
        public static final int normal = 2131165322;
        public static final int status_bar_latest_event_content = 2131165374;
        public static final int text = 2131165391;
        public static final int text2 = 2131165392;
        public static final int time = 2131165394;
        public static final int title = 2131165402;
        public static final int title_template = 2131165403;
        public static final int top = 2131165411;

        private id() {
        }
    }

    public static final class drawable {
        public static final int notification_template_icon_bg = 2131099761;

        private drawable() {
        }
    }

    public static final class dimen {
        public static final int notification_large_icon_height = 2131034153;
        public static final int notification_large_icon_width = 2131034154;
        public static final int notification_subtext_size = 2131034161;

        private dimen() {
        }
    }

    public static final class color {
        public static final int primary_text_default_material_dark = 2130968622;
        public static final int ripple_material_light = 2130968624;
        public static final int secondary_text_default_material_dark = 2130968629;
        public static final int secondary_text_default_material_light = 2130968630;

        private color() {
        }
    }

    public static final class attr {
        public static final int alpha = 2130903040;
        public static final int title = 2130903166;

        private attr() {
        }
    }
}
