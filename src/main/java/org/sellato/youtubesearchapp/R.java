package org.sellato.youtubesearchapp;

public final class R {
    public static final class styleable {
        public static final int StaggeredGridView_column_count_portrait = 1;
        public static final int StaggeredGridView_column_count_landscape = 2;
        public static final int StaggeredGridView_item_margin = 3;
        public static final int StaggeredGridView_grid_paddingLeft = 4;
        public static final int StaggeredGridView_grid_paddingRight = 5;
        public static final int StaggeredGridView_grid_paddingTop = 6;
        public static final int StaggeredGridView_grid_paddingBottom = 7;
        public static final int StaggeredGridView_column_count = 0;

        public static final int[] StaggeredGridView = {
            0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003,
            0x7f010004, 0x7f010005, 0x7f010006, 0x7f010007
        };
    }
    public static final class xml {
        public static final int preferences     = 0x7f040000;
        public static final int searchable      = 0x7f040001;
    }
    public static final class style {
        public static final int AppTheme        = 0x7f080000;
        public static final int AppThemeButtonStyle = 0x7f080001;
        public static final int AppThemeSpinnerItemStyle = 0x7f080002;
    }
    public static final class string {
        public static final int action_clearHistory = 0x7f050000;
        public static final int action_exit     = 0x7f050001;
        public static final int action_help     = 0x7f050002;
        public static final int action_preferences = 0x7f050003;
        public static final int action_rate     = 0x7f050004;
        public static final int app_name       = 0x7f050005;
        public static final int app_store_full_description = 0x7f050006;
        public static final int app_store_short_description = 0x7f050007;
        public static final int forever         = 0x7f050008;
        public static final int help            = 0x7f050009;
        public static final int longClickToReset = 0x7f05000a;
        public static final int noYoutube       = 0x7f05000b;
        public static final int no_videos_found = 0x7f05000c;
        public static final int pref_copy_on_long_click = 0x7f05000d;
        public static final int pref_copy_on_long_click_description = 0x7f05000e;
        public static final int pref_select_app_on_long_click = 0x7f05000f;
        public static final int pref_select_app_on_long_click_description = 0x7f050010;
        public static final int pref_small_images = 0x7f050011;
        public static final int pref_small_images_description = 0x7f050012;
        public static final int search          = 0x7f050013;
        public static final int search_order   = 0x7f050014;
        public static final int selectPlayer    = 0x7f050015;
        public static final int sortedOn        = 0x7f050016;
        public static final int today           = 0x7f050017;
        public static final int videoUrl        = 0x7f050018;
        public static final int video_size      = 0x7f050019;
        public static final int google_api_key  = 0x7f05001a;
    }
    public static final class menu {
        public static final int youtube_search   = 0x7f090000;
    }
    public static final class layout {
        public static final int activity_youtube_search   = 0x7f030000;
        public static final int youtube_video_list_item_big   = 0x7f030001;
        public static final int youtube_video_list_item_compact   = 0x7f030002;
        public static final int youtube_video_list_item_loading   = 0x7f030003;
        public static final int youtube_video_no_items_found   = 0x7f030004;
    }
    public static final class id {
        public static final int action_clearHistory   = 0x7f0a000e;
        public static final int action_exit     = 0x7f0a0012;
        public static final int action_help     = 0x7f0a0011;
        public static final int action_preferences   = 0x7f0a000f;
        public static final int action_rate     = 0x7f0a0010;
        public static final int buttons         = 0x7f0a0001;
        public static final int description     = 0x7f0a0009;
        public static final int duration        = 0x7f0a0003;
        public static final int firstDatePicker   = 0x7f0a0002;
        public static final int go              = 0x7f0a0005;
        public static final int lastDatePicker   = 0x7f0a0004;
        public static final int message         = 0x7f0a000d;
        public static final int query           = 0x7f0a0000;
        public static final int video_card      = 0x7f0a0007;
        public static final int video_description   = 0x7f0a000c;
        public static final int video_duration   = 0x7f0a000b;
        public static final int video_thumbnail   = 0x7f0a0008;
        public static final int video_title     = 0x7f0a000a;
        public static final int youtube_listview   = 0x7f0a0006;
    }
    public static final class drawable {
        public static final int ic_launcher     = 0x7f020000;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin   = 0x7f070000;
        public static final int activity_vertical_margin   = 0x7f070001;
        public static final int app_defaultsize_h   = 0x7f070002;
        public static final int app_defaultsize_w   = 0x7f070003;
        public static final int app_minimumsize_h   = 0x7f070004;
        public static final int app_minimumsize_w   = 0x7f070005;
    }
    public static final class attr {
        public static final int column_count    = 0x7f010000;
        public static final int column_count_landscape   = 0x7f010002;
        public static final int column_count_portrait   = 0x7f010001;
        public static final int grid_paddingBottom   = 0x7f010007;
        public static final int grid_paddingLeft   = 0x7f010004;
        public static final int grid_paddingRight   = 0x7f010005;
        public static final int grid_paddingTop   = 0x7f010006;
        public static final int item_margin     = 0x7f010003;
    }
    public static final class array {
        public static final int search_order_keywords   = 0x7f060000;
        public static final int video_size_keywords   = 0x7f060001;
    }
}
