/*
 * Builds a fixed lookup table of sprite regions inside one atlas image that is 994 by 5636 pixels.
 * The constructor first stores that size in mSize, then registers 385 AtlasData records under the
 * integer keys 1 through 385, in one straight pass with no branching. Each record pairs a string
 * name with the pixel rectangle it covers in the atlas, a boolean flag, a second rectangle that
 * places those pixels inside a frame, the frame size as a Point, and the shared atlas size.
 * Nothing in this class reads the table back; both mSize and mAtlasMap belong to the superclass
 * AtlasMap.
 */
package com.motorola.camera.ui.widgets.gl.textureatlas;

import android.graphics.Point;
import android.graphics.Rect;

/**
 * Declares no fields or methods of its own. Everything it sets, mSize and the entries of
 * mAtlasMap, is declared by AtlasMap, so any lookup on this atlas goes through members of the
 * superclass. The coordinates only make sense against the atlas image they describe, so an entry
 * edited without its pixels moving to match would point at the wrong part of the image.
 */
public class Atlasxxxhdpi extends AtlasMap {
    /**
     * Has no access modifier, so only classes in the same package can construct it. Each
     * construction allocates a new Point for mSize and 385 new AtlasData objects, each with its
     * own Rect and Point instances, so no two tables share these objects.
     */
    Atlasxxxhdpi() {
        // Runs AtlasMap's constructor before anything else. mAtlasMap is never assigned in this
        // class, so every put call below relies on the superclass having created it by the time
        // this call returns.
        super();
        // The atlas is 994 pixels wide and 5636 tall. This assignment has to come before the first
        // put, because every AtlasData receives mSize as its last argument; placed after them, the
        // entries would get whatever value mSize held when AtlasMap's constructor finished. The
        // rectangles below stay inside these bounds: the widest reaches x=992 and the lowest ends
        // at y=5634.
        mSize = new Point(994, 5636);
        // Each android.graphics.Rect is (left, top, right, bottom), so width is right minus left
        // and height is bottom minus top. Here the atlas region (2,5576)-(195,5632) is 193x56. The
        // flag is false, the second rectangle starts at 0,0 with the same 193x56, and the Point
        // repeats 193x56, so the pixels fill their whole frame with no margin.
        mAtlasMap.put(1, new AtlasData(
                "amz_prime",
                new Rect(2, 5576, 195, 5632),
                false,
                new Rect(0, 0, 193, 56),
                new Point(193, 56),
                mSize
        ));
        // Flag-true layout: the atlas region 750..801 by 390..437 is 51x47. The second rectangle
        // (1,1,52,48) keeps that same 51x47 size but starts one pixel right and one pixel down
        // inside a 52x48 frame. That leaves a one-pixel strip on the left and top and none on the
        // right and bottom, since 52 minus 52 and 48 minus 48 are both zero.
        mAtlasMap.put(2, new AtlasData(
                "amz_star_empty",
                new Rect(750, 390, 801, 437),
                true,
                new Rect(1, 1, 52, 48),
                new Point(52, 48),
                mSize
        ));
        // Same 51x47 size, same (1,1) placement and same 52x48 frame as key 2. Only the atlas
        // position (744,4694) differs, so the two entries differ only in which pixels they point
        // at.
        mAtlasMap.put(3, new AtlasData(
                "amz_star_full",
                new Rect(744, 4694, 795, 4741),
                true,
                new Rect(1, 1, 52, 48),
                new Point(52, 48),
                mSize
        ));
        // Third entry of the 51x47 set with keys 2 and 3, at (720,2239) in the atlas. The three
        // share one second rectangle and one frame size, so a change to the artwork size means
        // editing all three to keep them matching.
        mAtlasMap.put(4, new AtlasData(
                "amz_star_half",
                new Rect(720, 2239, 771, 2286),
                true,
                new Rect(1, 1, 52, 48),
                new Point(52, 48),
                mSize
        ));
        // A 160x160 region at (623,1212) that fills its 160x160 frame. Key 33 further down points
        // at exactly the same atlas rectangle, so two keys and two names lead to one set of
        // pixels; moving this region in the atlas means updating both entries.
        mAtlasMap.put(5, new AtlasData(
                "btn_bg_option",
                new Rect(623, 1212, 783, 1372),
                false,
                new Rect(0, 0, 160, 160),
                new Point(160, 160),
                mSize
        ));
        // A 160x160 region at (291,2489) filling its frame. Key 34 reuses this same atlas
        // rectangle in the same way that key 33 reuses key 5.
        mAtlasMap.put(6, new AtlasData(
                "btn_bg_option_selected",
                new Rect(291, 2489, 451, 2649),
                false,
                new Rect(0, 0, 160, 160),
                new Point(160, 160),
                mSize
        ));
        // Keys 7, 8, 12 and 13, and later key 364, are stacked in one column at x=247. Each is 160
        // tall with a five-pixel gap, so the tops run 3121, 3286, 3451, 3616 and 3781. Making one
        // of them taller than 160 pixels would run into the region below it.
        mAtlasMap.put(7, new AtlasData(
                "btn_bg_solid",
                new Rect(247, 3121, 407, 3281),
                false,
                new Rect(0, 0, 160, 160),
                new Point(160, 160),
                mSize
        ));
        // Second in the x=247 column: its top, 3286, is key 7's bottom of 3281 plus the five-pixel
        // gap.
        mAtlasMap.put(8, new AtlasData(
                "btn_bg_solid_highlight",
                new Rect(247, 3286, 407, 3446),
                false,
                new Rect(0, 0, 160, 160),
                new Point(160, 160),
                mSize
        ));
        // A 128x128 region at (428,2837), a smaller square than the 160x160 entries around it,
        // again with the flag false and no margin inside its frame.
        mAtlasMap.put(9, new AtlasData(
                "btn_bg_square",
                new Rect(428, 2837, 556, 2965),
                false,
                new Rect(0, 0, 128, 128),
                new Point(128, 128),
                mSize
        ));
        // Keys 10 and 11 sit in a column at x=412 with tops 3124 and 3257; 3252 plus five gives
        // 3257. Key 11 ends at 3385, five pixels above key 167, which starts at 3390 in the same
        // column.
        mAtlasMap.put(10, new AtlasData(
                "btn_bg_square_selected",
                new Rect(412, 3124, 540, 3252),
                false,
                new Rect(0, 0, 128, 128),
                new Point(128, 128),
                mSize
        ));
        mAtlasMap.put(11, new AtlasData(
                "btn_bg_square_tap",
                new Rect(412, 3257, 540, 3385),
                false,
                new Rect(0, 0, 128, 128),
                new Point(128, 128),
                mSize
        ));
        // Third in the x=247 column, starting at 3451, five pixels below key 8, which ends at
        // 3446.
        mAtlasMap.put(12, new AtlasData(
                "btn_bg_standard",
                new Rect(247, 3451, 407, 3611),
                false,
                new Rect(0, 0, 160, 160),
                new Point(160, 160),
                mSize
        ));
        // Fourth in that column. It ends at 3776, five pixels above key 364 at 3781.
        mAtlasMap.put(13, new AtlasData(
                "btn_bg_tap",
                new Rect(247, 3616, 407, 3776),
                false,
                new Rect(0, 0, 160, 160),
                new Point(160, 160),
                mSize
        ));
        // The atlas region (707,5491)-(773,5557) is 66x66. The second rectangle (31,31,97,97)
        // keeps that 66x66 and leaves 128 minus 97 = 31 pixels on the right and bottom, matching
        // the 31 on the left and top, so the region sits centred in its 128x128 frame. Key 54 is
        // the next region to the right in the atlas, at x=778.
        mAtlasMap.put(14, new AtlasData(
                "btn_cancel",
                new Rect(707, 5491, 773, 5557),
                true,
                new Rect(31, 31, 97, 97),
                new Point(128, 128),
                mSize
        ));
        // A 288x288 region at (465,2). Key 42 fills 2..460 to its left, so starting at 465 keeps
        // the same five-pixel spacing used between other regions.
        mAtlasMap.put(15, new AtlasData(
                "btn_capture_photo",
                new Rect(465, 2, 753, 290),
                false,
                new Rect(0, 0, 288, 288),
                new Point(288, 288),
                mSize
        ));
        // A 240x240 region at (2,2578). Keys 16, 18, 21, 23, 24, 26, 38 and 39 form one column at
        // x=2, their tops stepping by 245 (240 plus a five-pixel gap): 2578, 2823, 3068, 3313,
        // 3558, 3803, 4048 and 4293.
        mAtlasMap.put(16, new AtlasData(
                "btn_capture_photo_small",
                new Rect(2, 2578, 242, 2818),
                false,
                new Rect(0, 0, 240, 240),
                new Point(240, 240),
                mSize
        ));
        // A 288x288 region at (2,824). Keys 17, 19, 20, 22 and 25 are stacked at x=2 with tops
        // 824, 1117, 1410, 1703 and 1996, each 288 tall and 293 apart once the five-pixel gap is
        // added.
        mAtlasMap.put(17, new AtlasData(
                "btn_capture_photo_tap",
                new Rect(2, 824, 290, 1112),
                false,
                new Rect(0, 0, 288, 288),
                new Point(288, 288),
                mSize
        ));
        mAtlasMap.put(18, new AtlasData(
                "btn_capture_photo_tap_small",
                new Rect(2, 2823, 242, 3063),
                false,
                new Rect(0, 0, 240, 240),
                new Point(240, 240),
                mSize
        ));
        mAtlasMap.put(19, new AtlasData(
                "btn_capture_video",
                new Rect(2, 1117, 290, 1405),
                false,
                new Rect(0, 0, 288, 288),
                new Point(288, 288),
                mSize
        ));
        // Sits in the 288-pixel column between key 19, which ends at 1405, and key 22, which
        // starts at 1703 after this one ends at 1698.
        mAtlasMap.put(20, new AtlasData(
                "btn_capture_video_hold",
                new Rect(2, 1410, 290, 1698),
                false,
                new Rect(0, 0, 288, 288),
                new Point(288, 288),
                mSize
        ));
        mAtlasMap.put(21, new AtlasData(
                "btn_capture_video_hold_small",
                new Rect(2, 3068, 242, 3308),
                false,
                new Rect(0, 0, 240, 240),
                new Point(240, 240),
                mSize
        ));
        mAtlasMap.put(22, new AtlasData(
                "btn_capture_video_hold_stop",
                new Rect(2, 1703, 290, 1991),
                false,
                new Rect(0, 0, 288, 288),
                new Point(288, 288),
                mSize
        ));
        mAtlasMap.put(23, new AtlasData(
                "btn_capture_video_hold_stop_small",
                new Rect(2, 3313, 242, 3553),
                false,
                new Rect(0, 0, 240, 240),
                new Point(240, 240),
                mSize
        ));
        mAtlasMap.put(24, new AtlasData(
                "btn_capture_video_small",
                new Rect(2, 3558, 242, 3798),
                false,
                new Rect(0, 0, 240, 240),
                new Point(240, 240),
                mSize
        ));
        // Last of the 288-pixel column. It ends at 2284, and key 373 below it starts at 2289.
        mAtlasMap.put(25, new AtlasData(
                "btn_capture_video_stop",
                new Rect(2, 1996, 290, 2284),
                false,
                new Rect(0, 0, 288, 288),
                new Point(288, 288),
                mSize
        ));
        mAtlasMap.put(26, new AtlasData(
                "btn_capture_video_stop_small",
                new Rect(2, 3803, 242, 4043),
                false,
                new Rect(0, 0, 240, 240),
                new Point(240, 240),
                mSize
        ));
        // A 29x67 region filling its frame with the flag false. The name is passed through with
        // the .9 as written; key 28 has the same 29x67 size at (755,5414).
        mAtlasMap.put(27, new AtlasData(
                "btn_cling_normal.9",
                new Rect(566, 5396, 595, 5463),
                false,
                new Rect(0, 0, 29, 67),
                new Point(29, 67),
                mSize
        ));
        mAtlasMap.put(28, new AtlasData(
                "btn_cling_pressed.9",
                new Rect(755, 5414, 784, 5481),
                false,
                new Rect(0, 0, 29, 67),
                new Point(29, 67),
                mSize
        ));
        // The atlas region 2..226 by 5346..5571 is 224x225, one row taller than the 224x224 of
        // keys 30, 31 and 32. The second rectangle and the Point repeat 224x225, so the frame
        // matches the pixels exactly.
        mAtlasMap.put(29, new AtlasData(
                "btn_focus_ring_select",
                new Rect(2, 5346, 226, 5571),
                false,
                new Rect(0, 0, 224, 225),
                new Point(224, 225),
                mSize
        ));
        // A 224x224 region at (361,465). Keys 30 and 32 stack at x=361, with key 32's top at 694,
        // five pixels below this one's 689.
        mAtlasMap.put(30, new AtlasData(
                "btn_focus_ring_select_active",
                new Rect(361, 465, 585, 689),
                false,
                new Rect(0, 0, 224, 224),
                new Point(224, 224),
                mSize
        ));
        mAtlasMap.put(31, new AtlasData(
                "btn_focus_ring_small",
                new Rect(590, 442, 814, 666),
                false,
                new Rect(0, 0, 224, 224),
                new Point(224, 224),
                mSize
        ));
        mAtlasMap.put(32, new AtlasData(
                "btn_focus_ring_small_active",
                new Rect(361, 694, 585, 918),
                false,
                new Rect(0, 0, 224, 224),
                new Point(224, 224),
                mSize
        ));
        // The same atlas rectangle as key 5, (623,1212,783,1372), with identical frame data. The
        // two AtlasData objects are separate instances built from equal values, so editing one
        // entry here does not change the other.
        mAtlasMap.put(33, new AtlasData(
                "btn_portrait_bg_option",
                new Rect(623, 1212, 783, 1372),
                false,
                new Rect(0, 0, 160, 160),
                new Point(160, 160),
                mSize
        ));
        // Reuses key 6's rectangle (291,2489,451,2649) and frame data under a different key and
        // name.
        mAtlasMap.put(34, new AtlasData(
                "btn_portrati_bg_option_selected",
                new Rect(291, 2489, 451, 2649),
                false,
                new Rect(0, 0, 160, 160),
                new Point(160, 160),
                mSize
        ));
        // A 192x192 region at (295,1312). Key 36 sits directly under it, starting at 1509, five
        // pixels below this one's 1504.
        mAtlasMap.put(35, new AtlasData(
                "btn_scene_adjust_off",
                new Rect(295, 1312, 487, 1504),
                false,
                new Rect(0, 0, 192, 192),
                new Point(192, 192),
                mSize
        ));
        mAtlasMap.put(36, new AtlasData(
                "btn_scene_adjust_on",
                new Rect(295, 1509, 487, 1701),
                false,
                new Rect(0, 0, 192, 192),
                new Point(192, 192),
                mSize
        ));
        // The region is 161 wide but 160 tall (247..408 by 2956..3116), and the second rectangle
        // and the Point carry the same 161x160, keeping the frame equal to the pixels.
        mAtlasMap.put(37, new AtlasData(
                "btn_smart_camera",
                new Rect(247, 2956, 408, 3116),
                false,
                new Rect(0, 0, 161, 160),
                new Point(161, 160),
                mSize
        ));
        // Continues the x=2 column of 240x240 squares at top 4048. Key 39 follows at 4293 and ends
        // at 4533.
        mAtlasMap.put(38, new AtlasData(
                "btn_textscan",
                new Rect(2, 4048, 242, 4288),
                false,
                new Rect(0, 0, 240, 240),
                new Point(240, 240),
                mSize
        ));
        mAtlasMap.put(39, new AtlasData(
                "btn_textscan_pressed",
                new Rect(2, 4293, 242, 4533),
                false,
                new Rect(0, 0, 240, 240),
                new Point(240, 240),
                mSize
        ));
        // A 75x75 region placed at (10,10) in a 96x96 frame. Since 10 plus 75 is 85, the right and
        // bottom margins are 11 against 10 on the left and top.
        mAtlasMap.put(40, new AtlasData(
                "dc_b_w_xxxhdpi",
                new Rect(856, 1858, 931, 1933),
                true,
                new Rect(10, 10, 85, 85),
                new Point(96, 96),
                mSize
        ));
        // A 78x82 region at (9,7) in a 96x96 frame. 96 minus 87 leaves 9 on the right and 96 minus
        // 89 leaves 7 at the bottom, so the margins on opposite sides are equal.
        mAtlasMap.put(41, new AtlasData(
                "dc_depth_xxxhdpi",
                new Rect(661, 3720, 739, 3802),
                true,
                new Rect(9, 7, 87, 89),
                new Point(96, 96),
                mSize
        ));
        // The largest square region in this table, 458x458, at (2,2) near the atlas's top-left
        // corner, filling its frame with the flag false.
        mAtlasMap.put(42, new AtlasData(
                "focus_10",
                new Rect(2, 2, 460, 460),
                false,
                new Rect(0, 0, 458, 458),
                new Point(458, 458),
                mSize
        ));
        // A 237x234 region (2..239 by 4538..4772) placed at (2,4) in a 240x240 frame. That leaves
        // 1 pixel on the right and 2 at the bottom, so the margins are uneven on every axis.
        mAtlasMap.put(43, new AtlasData(
                "hold_steady_ring",
                new Rect(2, 4538, 239, 4772),
                true,
                new Rect(2, 4, 239, 238),
                new Point(240, 240),
                mSize
        ));
        // A 111x82 region at (1,17) in a frame 113 wide and 112 tall, leaving 1 pixel spare on the
        // right and 13 at the bottom. Key 45 has the identical second rectangle and frame at a
        // different atlas spot.
        mAtlasMap.put(44, new AtlasData(
                "ic_angle_normal",
                new Rect(512, 1825, 623, 1907),
                true,
                new Rect(1, 17, 112, 99),
                new Point(113, 112),
                mSize
        ));
        mAtlasMap.put(45, new AtlasData(
                "ic_angle_normal_selected",
                new Rect(545, 3720, 656, 3802),
                true,
                new Rect(1, 17, 112, 99),
                new Point(113, 112),
                mSize
        ));
        // A 76x42 region at (18,35) in 112x112. 112 minus 94 = 18 and 112 minus 77 = 35, so this
        // entry is centred, unlike keys 44 and 45, whose frame is 113 wide.
        mAtlasMap.put(46, new AtlasData(
                "ic_angle_normal_tap",
                new Rect(799, 5383, 875, 5425),
                true,
                new Rect(18, 35, 94, 77),
                new Point(112, 112),
                mSize
        ));
        // A 109x68 region at (3,27) in a 113x112 frame, with margins of 1 on the right and 17 at
        // the bottom. Key 48 shares the same second rectangle and frame.
        mAtlasMap.put(47, new AtlasData(
                "ic_angle_wide",
                new Rect(398, 4251, 507, 4319),
                true,
                new Rect(3, 27, 112, 95),
                new Point(113, 112),
                mSize
        ));
        mAtlasMap.put(48, new AtlasData(
                "ic_angle_wide_selected",
                new Rect(512, 4461, 621, 4529),
                true,
                new Rect(3, 27, 112, 95),
                new Point(113, 112),
                mSize
        ));
        // A 74x29 region at (20,45) in 112x112, leaving 18 on the right and 38 at the bottom.
        mAtlasMap.put(49, new AtlasData(
                "ic_angle_wide_tap",
                new Rect(776, 2238, 850, 2267),
                true,
                new Rect(20, 45, 94, 74),
                new Point(112, 112),
                mSize
        ));
        // An 84x88 region (522..606 by 5224..5312) placed at (22,23) in a 128x128 frame. The right
        // margin is 128 minus 106 = 22 and the bottom one is 128 minus 111 = 17.
        mAtlasMap.put(50, new AtlasData(
                "ic_anti_shake_off",
                new Rect(522, 5224, 606, 5312),
                true,
                new Rect(22, 23, 106, 111),
                new Point(128, 128),
                mSize
        ));
        // A 76x80 region at (26,27). Every edge of key 50's second rectangle moves 4 pixels
        // inward: left 22 to 26, top 23 to 27, right 106 to 102, bottom 111 to 107.
        mAtlasMap.put(51, new AtlasData(
                "ic_anti_shake_off_selected",
                new Rect(748, 4609, 824, 4689),
                true,
                new Rect(26, 27, 102, 107),
                new Point(128, 128),
                mSize
        ));
        // A 98x82 region at (15,23), centred in 128x128: 128 minus 113 = 15 and 128 minus 105 =
        // 23.
        mAtlasMap.put(52, new AtlasData(
                "ic_anti_shake_on",
                new Rect(885, 926, 983, 1008),
                true,
                new Rect(15, 23, 113, 105),
                new Point(128, 128),
                mSize
        ));
        // A 90x74 region at (19,27), again every edge 4 inside key 52's: 15 to 19, 23 to 27, 113
        // to 109 and 105 to 101.
        mAtlasMap.put(53, new AtlasData(
                "ic_anti_shake_on_selected",
                new Rect(518, 5317, 608, 5391),
                true,
                new Rect(19, 27, 109, 101),
                new Point(128, 128),
                mSize
        ));
        // A 66x66 region at (15,15) in 96x96, with 15 pixels spare on every side, since 96 minus
        // 81 is 15.
        mAtlasMap.put(54, new AtlasData(
                "ic_arrow_back",
                new Rect(778, 5491, 844, 5557),
                true,
                new Rect(15, 15, 81, 81),
                new Point(96, 96),
                mSize
        ));
        // A 72x59 region at (12,19) in 96x96, leaving 12 on the right and 18 at the bottom.
        mAtlasMap.put(55, new AtlasData(
                "ic_arrow_filter",
                new Rect(630, 5491, 702, 5550),
                true,
                new Rect(12, 19, 84, 78),
                new Point(96, 96),
                mSize
        ));
        // A 128x115 region in a 228x228 frame at (51,57). 228 minus 179 leaves 49 on the right and
        // 228 minus 172 leaves 56 at the bottom.
        mAtlasMap.put(56, new AtlasData(
                "ic_auto_normal_57dp",
                new Rect(412, 3656, 540, 3771),
                true,
                new Rect(51, 57, 179, 172),
                new Point(228, 228),
                mSize
        ));
        // A 180x163 region at (24,28), much larger than key 56's but in the same 228x228 frame,
        // leaving 24 on the right and 37 at the bottom.
        mAtlasMap.put(57, new AtlasData(
                "ic_auto_selected_57dp",
                new Rect(295, 1878, 475, 2041),
                true,
                new Rect(24, 28, 204, 191),
                new Point(228, 228),
                mSize
        ));
        // A 146x145 region at (38,40) in 228x228, with margins of 44 on the right and 43 at the
        // bottom.
        mAtlasMap.put(58, new AtlasData(
                "ic_backlight_portrait_normal_57dp",
                new Rect(247, 4121, 393, 4266),
                true,
                new Rect(38, 40, 184, 185),
                new Point(228, 228),
                mSize
        ));
        // A 207x204 region at (10,11) in 228x228, with margins of 11 on the right and 13 at the
        // bottom.
        mAtlasMap.put(59, new AtlasData(
                "ic_backlight_portrait_selected_57dp",
                new Rect(590, 671, 797, 875),
                true,
                new Rect(10, 11, 217, 215),
                new Point(228, 228),
                mSize
        ));
        // A 78x58 region at (9,19) in 96x96, with margins of 9 on the right and 19 at the bottom,
        // so it is centred.
        mAtlasMap.put(60, new AtlasData(
                "ic_barcode",
                new Rect(662, 3657, 740, 3715),
                true,
                new Rect(9, 19, 87, 77),
                new Point(96, 96),
                mSize
        ));
        // A 74x74 region at (21,17) in 112x112. The right margin is 17 and the bottom 21, so the
        // horizontal and vertical margin sizes swap between the two sides.
        mAtlasMap.put(61, new AtlasData(
                "ic_beautification_bar_manual",
                new Rect(918, 2541, 992, 2615),
                true,
                new Rect(21, 17, 95, 91),
                new Point(112, 112),
                mSize
        ));
        // An 80x79 region at (15,17) in 112x112, with 17 spare on the right and 16 at the bottom.
        mAtlasMap.put(62, new AtlasData(
                "ic_beautification_bar_off",
                new Rect(819, 4234, 899, 4313),
                true,
                new Rect(15, 17, 95, 96),
                new Point(112, 112),
                mSize
        ));
        // A 98x96 region at (15,15) in 128x128, with 15 on the right and 17 at the bottom. Key 64
        // sits beside it in the atlas at x=559, five pixels after this one ends at 554, and has
        // the same frame data.
        mAtlasMap.put(63, new AtlasData(
                "ic_beauty_auto",
                new Rect(456, 2552, 554, 2648),
                true,
                new Rect(15, 15, 113, 111),
                new Point(128, 128),
                mSize
        ));
        mAtlasMap.put(64, new AtlasData(
                "ic_beauty_auto_indication",
                new Rect(559, 2552, 657, 2648),
                true,
                new Rect(15, 15, 113, 111),
                new Point(128, 128),
                mSize
        ));
        // A 90x88 region at (19,19). Each edge of key 63's second rectangle moves 4 inward: 15 to
        // 19, 113 to 109 and 111 to 107.
        mAtlasMap.put(65, new AtlasData(
                "ic_beauty_auto_selected",
                new Rect(899, 756, 989, 844),
                true,
                new Rect(19, 19, 109, 107),
                new Point(128, 128),
                mSize
        ));
        // A 92x98 region at (19,15) in 128x128, with 17 spare on the right and 15 at the bottom.
        mAtlasMap.put(66, new AtlasData(
                "ic_beauty_manual",
                new Rect(561, 2837, 653, 2935),
                true,
                new Rect(19, 15, 111, 113),
                new Point(128, 128),
                mSize
        ));
        // An 84x90 region at (23,19), each edge 4 inside key 66's: 19 to 23, 15 to 19, 111 to 107
        // and 113 to 109.
        mAtlasMap.put(67, new AtlasData(
                "ic_beauty_manual_selected",
                new Rect(788, 1193, 872, 1283),
                true,
                new Rect(23, 19, 107, 109),
                new Point(128, 128),
                mSize
        ));
        // A 98x98 region at (15,15), centred with 15 pixels on every side of the 128x128 frame.
        mAtlasMap.put(68, new AtlasData(
                "ic_beauty_off",
                new Rect(633, 3890, 731, 3988),
                true,
                new Rect(15, 15, 113, 113),
                new Point(128, 128),
                mSize
        ));
        // A 90x90 region at (19,19), also centred, since 128 minus 109 is 19.
        mAtlasMap.put(69, new AtlasData(
                "ic_beauty_off_selected",
                new Rect(833, 1477, 923, 1567),
                true,
                new Rect(19, 19, 109, 109),
                new Point(128, 128),
                mSize
        ));
        // A 91x66 region at (2,15) in 96x96, with 3 spare on the right and 15 at the bottom.
        mAtlasMap.put(70, new AtlasData(
                "ic_bizcard",
                new Rect(802, 837, 893, 903),
                true,
                new Rect(2, 15, 93, 81),
                new Point(96, 96),
                mSize
        ));
        // An 86x86 region at (5,8) in 96x96, leaving 5 on the right and only 2 at the bottom.
        mAtlasMap.put(71, new AtlasData(
                "ic_blur",
                new Rect(613, 5310, 699, 5396),
                true,
                new Rect(5, 8, 91, 94),
                new Point(96, 96),
                mSize
        ));
        // A 98x66 region at (15,31) in 128x128, centred: 128 minus 113 = 15 and 128 minus 97 = 31.
        mAtlasMap.put(72, new AtlasData(
                "ic_burst_shot",
                new Rect(480, 2033, 578, 2099),
                true,
                new Rect(15, 31, 113, 97),
                new Point(128, 128),
                mSize
        ));
        // A 75x82 region at (10,3) in 96x96, with 11 spare on the right and 11 at the bottom.
        mAtlasMap.put(73, new AtlasData(
                "ic_calendar",
                new Rect(701, 5209, 776, 5291),
                true,
                new Rect(10, 3, 85, 85),
                new Point(96, 96),
                mSize
        ));
        // A 74x74 region at (11,11), centred in 96x96 with 11 on every side.
        mAtlasMap.put(74, new AtlasData(
                "ic_call",
                new Rect(918, 2620, 992, 2694),
                true,
                new Rect(11, 11, 85, 85),
                new Point(96, 96),
                mSize
        ));
        // An 88x81 region at (4,10) in 96x96, with 4 on the right and 5 at the bottom.
        mAtlasMap.put(75, new AtlasData(
                "ic_camera_select",
                new Rect(633, 4164, 721, 4245),
                true,
                new Rect(4, 10, 92, 91),
                new Point(96, 96),
                mSize
        ));
        // A 125x117 region at (2,1) that covers almost all of the 128x128 frame: 1 pixel spare on
        // the right and 10 at the bottom.
        mAtlasMap.put(76, new AtlasData(
                "ic_camera_switch",
                new Rect(412, 3776, 537, 3893),
                true,
                new Rect(2, 1, 127, 118),
                new Point(128, 128),
                mSize
        ));
        // An 83x74 region at (22,23) in 128x128, with 23 on the right and 31 at the bottom.
        mAtlasMap.put(77, new AtlasData(
                "ic_camera_switch_tap",
                new Rect(893, 3482, 976, 3556),
                true,
                new Rect(22, 23, 105, 97),
                new Point(128, 128),
                mSize
        ));
        // An 82x82 region at (7,7), centred in 96x96 with 7 on every side.
        mAtlasMap.put(78, new AtlasData(
                "ic_cancel",
                new Rect(853, 3641, 935, 3723),
                true,
                new Rect(7, 7, 89, 89),
                new Point(96, 96),
                mSize
        ));
        // A 130x170 region at (31,7) in a 192x192 frame, centred horizontally with 31 on either
        // side, but with 7 above and 15 below.
        mAtlasMap.put(79, new AtlasData(
                "ic_cli_gallery_lock",
                new Rect(247, 3946, 377, 4116),
                true,
                new Rect(31, 7, 161, 177),
                new Point(192, 192),
                mSize
        ));
        // An 82x178 region at (55,7) in 192x192, centred with 55 on each side horizontally and 7
        // above and below.
        mAtlasMap.put(80, new AtlasData(
                "ic_cli_gallery_open",
                new Rect(428, 2654, 510, 2832),
                true,
                new Rect(55, 7, 137, 185),
                new Point(192, 192),
                mSize
        ));
        // A 90x66 region at (3,15) in 96x96, centred with 3 on each side and 15 above and below.
        mAtlasMap.put(81, new AtlasData(
                "ic_contact",
                new Rect(570, 2126, 660, 2192),
                true,
                new Rect(3, 15, 93, 81),
                new Point(96, 96),
                mSize
        ));
        // A 79x90 region at (6,3) in 96x96, with 11 on the right and 3 at the bottom.
        mAtlasMap.put(82, new AtlasData(
                "ic_copy",
                new Rect(618, 2292, 697, 2382),
                true,
                new Rect(6, 3, 85, 93),
                new Point(96, 96),
                mSize
        ));
        // A 149x128 region at (40,45) in 228x228, with 39 on the right and 55 at the bottom.
        mAtlasMap.put(83, new AtlasData(
                "ic_day_landscape_normal_57dp",
                new Rect(247, 4416, 396, 4544),
                true,
                new Rect(40, 45, 189, 173),
                new Point(228, 228),
                mSize
        ));
        // A 212x181 region at (13,14) in 228x228, with 3 on the right and 33 at the bottom.
        mAtlasMap.put(84, new AtlasData(
                "ic_day_landscape_selected_57dp",
                new Rect(295, 1126, 507, 1307),
                true,
                new Rect(13, 14, 225, 195),
                new Point(228, 228),
                mSize
        ));
        // A 58x74 region at (19,11) in 96x96, centred: 19 on the right and 11 at the bottom.
        mAtlasMap.put(85, new AtlasData(
                "ic_delete",
                new Rect(829, 4562, 887, 4636),
                true,
                new Rect(19, 11, 77, 85),
                new Point(96, 96),
                mSize
        ));
        // A 73x56 region at (12,21) in 96x96, with 11 on the right and 19 at the bottom.
        mAtlasMap.put(86, new AtlasData(
                "ic_done",
                new Rect(789, 5430, 862, 5486),
                true,
                new Rect(12, 21, 85, 77),
                new Point(96, 96),
                mSize
        ));
        // Keys 87, 88 and 89 are 112x112 regions that fill their frames with the flag false, using
        // the same zero-origin layout as key 1.
        mAtlasMap.put(87, new AtlasData(
                "ic_exposure_bar_high",
                new Rect(628, 1815, 740, 1927),
                false,
                new Rect(0, 0, 112, 112),
                new Point(112, 112),
                mSize
        ));
        mAtlasMap.put(88, new AtlasData(
                "ic_exposure_bar_low",
                new Rect(602, 1932, 714, 2044),
                false,
                new Rect(0, 0, 112, 112),
                new Point(112, 112),
                mSize
        ));
        mAtlasMap.put(89, new AtlasData(
                "ic_exposure_bar_mid",
                new Rect(545, 3369, 657, 3481),
                false,
                new Rect(0, 0, 112, 112),
                new Point(112, 112),
                mSize
        ));
        // A 91x90 region at (19,19) in 128x128, with 18 on the right and 19 at the bottom. Key 91
        // has the same size and frame at (789,1003), directly under this one, since 998 plus five
        // is 1003.
        mAtlasMap.put(90, new AtlasData(
                "ic_feedback",
                new Rect(789, 908, 880, 998),
                true,
                new Rect(19, 19, 110, 109),
                new Point(128, 128),
                mSize
        ));
        mAtlasMap.put(91, new AtlasData(
                "ic_feedback_selected",
                new Rect(789, 1003, 880, 1093),
                true,
                new Rect(19, 19, 110, 109),
                new Point(128, 128),
                mSize
        ));
        // A 99x82 region at (14,23) in 128x128, with 15 on the right and 23 at the bottom.
        mAtlasMap.put(92, new AtlasData(
                "ic_file_format_jpg",
                new Rect(819, 655, 918, 737),
                true,
                new Rect(14, 23, 113, 105),
                new Point(128, 128),
                mSize
        ));
        // A 91x74 region at (18,27): each edge of key 92's second rectangle moves 4 inward.
        mAtlasMap.put(93, new AtlasData(
                "ic_file_format_jpg_selected",
                new Rect(830, 2033, 921, 2107),
                true,
                new Rect(18, 27, 109, 101),
                new Point(128, 128),
                mSize
        ));
        // A 98x82 region at (15,23), centred. Key 95 at (870,1100) has the same size and frame.
        mAtlasMap.put(94, new AtlasData(
                "ic_file_format_raw",
                new Rect(885, 1013, 983, 1095),
                true,
                new Rect(15, 23, 113, 105),
                new Point(128, 128),
                mSize
        ));
        mAtlasMap.put(95, new AtlasData(
                "ic_file_format_raw_jpg",
                new Rect(870, 1100, 968, 1182),
                true,
                new Rect(15, 23, 113, 105),
                new Point(128, 128),
                mSize
        ));
        // A 90x74 region at (19,27), 4 inside key 95's on every edge.
        mAtlasMap.put(96, new AtlasData(
                "ic_file_format_raw_jpg_selected",
                new Rect(736, 3979, 826, 4053),
                true,
                new Rect(19, 27, 109, 101),
                new Point(128, 128),
                mSize
        ));
        // A 91x75 region at (18,26). Compared with key 94, the left and top edges move in by 3 and
        // the right and bottom edges by 4.
        mAtlasMap.put(97, new AtlasData(
                "ic_file_format_raw_selected",
                new Rect(735, 3808, 826, 3883),
                true,
                new Rect(18, 26, 109, 101),
                new Point(128, 128),
                mSize
        ));
        // An 87x94 region at (23,19) in 128x128, with 18 on the right and 15 at the bottom. Key 99
        // uses identical frame data at a different atlas spot.
        mAtlasMap.put(98, new AtlasData(
                "ic_flash_auto",
                new Rect(756, 1377, 843, 1471),
                true,
                new Rect(23, 19, 110, 113),
                new Point(128, 128),
                mSize
        ));
        mAtlasMap.put(99, new AtlasData(
                "ic_flash_auto_indication",
                new Rect(734, 3348, 821, 3442),
                true,
                new Rect(23, 19, 110, 113),
                new Point(128, 128),
                mSize
        ));
        // A 79x86 region at (27,23), 4 inside key 98's on each edge.
        mAtlasMap.put(100, new AtlasData(
                "ic_flash_auto_selected",
                new Rect(660, 4520, 739, 4606),
                true,
                new Rect(27, 23, 106, 109),
                new Point(128, 128),
                mSize
        ));
        // A 78x90 region at (19,19), with 31 spare on the right and 19 at the bottom.
        mAtlasMap.put(101, new AtlasData(
                "ic_flash_off",
                new Rect(686, 2049, 764, 2139),
                true,
                new Rect(19, 19, 97, 109),
                new Point(128, 128),
                mSize
        ));
        // A 70x82 region at (23,23), 4 inside each edge of key 101.
        mAtlasMap.put(102, new AtlasData(
                "ic_flash_off_selected",
                new Rect(751, 5122, 821, 5204),
                true,
                new Rect(23, 23, 93, 105),
                new Point(128, 128),
                mSize
        ));
        // A 51x90 region at (39,19), with 38 on the right and 19 at the bottom.
        mAtlasMap.put(103, new AtlasData(
                "ic_flash_on",
                new Rect(662, 2387, 713, 2477),
                true,
                new Rect(39, 19, 90, 109),
                new Point(128, 128),
                mSize
        ));
        // A 42x82 region at (43,23), with 43 on both sides and 23 above and below, so it is
        // centred in 128x128.
        mAtlasMap.put(104, new AtlasData(
                "ic_flash_on_selected",
                new Rect(781, 5209, 823, 5291),
                true,
                new Rect(43, 23, 85, 105),
                new Point(128, 128),
                mSize
        ));
        // An 89x98 region at (17,15), with 22 on the right and 15 at the bottom.
        mAtlasMap.put(105, new AtlasData(
                "ic_flashlight_off",
                new Rect(610, 2940, 699, 3038),
                true,
                new Rect(17, 15, 106, 113),
                new Point(128, 128),
                mSize
        ));
        // An 81x90 region at (21,19), 4 inside each edge of key 105.
        mAtlasMap.put(106, new AtlasData(
                "ic_flashlight_off_selected",
                new Rect(843, 1667, 924, 1757),
                true,
                new Rect(21, 19, 102, 109),
                new Point(128, 128),
                mSize
        ));
        // A 59x98 region at (34,15), with 35 on the right and 15 at the bottom.
        mAtlasMap.put(107, new AtlasData(
                "ic_flashlight_on",
                new Rect(658, 2837, 717, 2935),
                true,
                new Rect(34, 15, 93, 113),
                new Point(128, 128),
                mSize
        ));
        // A 50x90 region at (39,19), with 39 on the right and 19 at the bottom.
        mAtlasMap.put(108, new AtlasData(
                "ic_flashlight_on_selected",
                new Rect(713, 2653, 763, 2743),
                true,
                new Rect(39, 19, 89, 109),
                new Point(128, 128),
                mSize
        ));
        // A 96x96 square that fills its frame with the flag false.
        mAtlasMap.put(109, new AtlasData(
                "ic_focus_lock",
                new Rect(728, 3146, 824, 3242),
                false,
                new Rect(0, 0, 96, 96),
                new Point(96, 96),
                mSize
        ));
        // A 66x96 region at (15,0) that spans the full frame height, with 15 spare on each side
        // horizontally.
        mAtlasMap.put(110, new AtlasData(
                "ic_focus_touch",
                new Rect(923, 655, 989, 751),
                true,
                new Rect(15, 0, 81, 96),
                new Point(96, 96),
                mSize
        ));
        // A 64x90 region at (16,3) in 96x96, with 16 on the right and 3 at the bottom.
        mAtlasMap.put(111, new AtlasData(
                "ic_geo_tag",
                new Rect(750, 295, 814, 385),
                true,
                new Rect(16, 3, 80, 93),
                new Point(96, 96),
                mSize
        ));
        // Key 112: an 88x66 region at (19,31) in 128x128, with 21 on the right and 31 at the
        // bottom.
        mAtlasMap.put(112, new AtlasData(
                "ic_hassalblad_normal_24dp",
                new Rect(726, 4236, 814, 4302),
                true,
                new Rect(19, 31, 107, 97),
                new Point(128, 128),
                mSize
        ));
        // A 94x72 region at (19,15), with 15 on the right and 41 at the bottom. Key 114 shares
        // this frame data.
        mAtlasMap.put(113, new AtlasData(
                "ic_hdr_auto",
                new Rect(670, 2760, 764, 2832),
                true,
                new Rect(19, 15, 113, 87),
                new Point(128, 128),
                mSize
        ));
        mAtlasMap.put(114, new AtlasData(
                "ic_hdr_auto_indication",
                new Rect(898, 849, 992, 921),
                true,
                new Rect(19, 15, 113, 87),
                new Point(128, 128),
                mSize
        ));
        // An 87x64 region at (23,19) in 128x128, with 18 on the right and 45 at the bottom.
        mAtlasMap.put(115, new AtlasData(
                "ic_hdr_auto_selected",
                new Rect(815, 4318, 902, 4382),
                true,
                new Rect(23, 19, 110, 83),
                new Point(128, 128),
                mSize
        ));
        // A 90x83 region at (19,25), with 19 on the right and 20 at the bottom.
        mAtlasMap.put(116, new AtlasData(
                "ic_hdr_off",
                new Rect(744, 3720, 834, 3803),
                true,
                new Rect(19, 25, 109, 108),
                new Point(128, 128),
                mSize
        ));
        // An 82x75 region at (23,29), 4 inside each edge of key 116.
        mAtlasMap.put(117, new AtlasData(
                "ic_hdr_off_selected",
                new Rect(849, 3561, 931, 3636),
                true,
                new Rect(23, 29, 105, 104),
                new Point(128, 128),
                mSize
        ));
        // A 90x46 region at (19,41), centred. Its atlas bottom of 5634 makes it one of the two
        // lowest regions, two pixels above the 5636 edge in mSize.
        mAtlasMap.put(118, new AtlasData(
                "ic_hdr_on",
                new Rect(200, 5588, 290, 5634),
                true,
                new Rect(19, 41, 109, 87),
                new Point(128, 128),
                mSize
        ));
        // An 82x38 region at (23,45), 4 inside each edge of key 118.
        mAtlasMap.put(119, new AtlasData(
                "ic_hdr_on_selected",
                new Rect(716, 4477, 798, 4515),
                true,
                new Rect(23, 45, 105, 83),
                new Point(128, 128),
                mSize
        ));
        // An 83x82 region at (23,23), with 22 on the right and 23 at the bottom.
        mAtlasMap.put(120, new AtlasData(
                "ic_lens",
                new Rect(839, 3728, 922, 3810),
                true,
                new Rect(23, 23, 106, 105),
                new Point(128, 128),
                mSize
        ));
        // A 75x74 region at (27,27), 4 inside each edge of key 120.
        mAtlasMap.put(121, new AtlasData(
                "ic_lens_active",
                new Rect(473, 5475, 548, 5549),
                true,
                new Rect(27, 27, 102, 101),
                new Point(128, 128),
                mSize
        ));
        // An 83x42 region at (6,27) in 96x96, with 7 on the right and 27 at the bottom.
        mAtlasMap.put(122, new AtlasData(
                "ic_link",
                new Rect(660, 4611, 743, 4653),
                true,
                new Rect(6, 27, 89, 69),
                new Point(96, 96),
                mSize
        ));
        // A 58x82 region at (19,7), centred with 19 on each side and 7 above and below.
        mAtlasMap.put(123, new AtlasData(
                "ic_location",
                new Rect(829, 4475, 887, 4557),
                true,
                new Rect(19, 7, 77, 89),
                new Point(96, 96),
                mSize
        ));
        // A 91x96 region at (3,0) that spans the full height, with 2 spare on the right.
        mAtlasMap.put(124, new AtlasData(
                "ic_low_light",
                new Rect(728, 3247, 819, 3343),
                true,
                new Rect(3, 0, 94, 96),
                new Point(96, 96),
                mSize
        ));
        // A 115x122 region at (4,4) in 128x128, with 9 on the right and 2 at the bottom.
        mAtlasMap.put(125, new AtlasData(
                "ic_lowlight_off",
                new Rect(604, 1476, 719, 1598),
                true,
                new Rect(4, 4, 119, 126),
                new Point(128, 128),
                mSize
        ));
        // A 105x122 region at (10,4), with 13 on the right and 2 at the bottom.
        mAtlasMap.put(126, new AtlasData(
                "ic_lowlight_on",
                new Rect(624, 1688, 729, 1810),
                true,
                new Rect(10, 4, 115, 126),
                new Point(128, 128),
                mSize
        ));
        // An 82x66 region at (7,15), centred in 96x96.
        mAtlasMap.put(127, new AtlasData(
                "ic_mail",
                new Rect(684, 5051, 766, 5117),
                true,
                new Rect(7, 15, 89, 81),
                new Point(96, 96),
                mSize
        ));
        // An 83x82 region at (6,7), with 7 on the right and 7 at the bottom.
        mAtlasMap.put(128, new AtlasData(
                "ic_message",
                new Rect(902, 4131, 985, 4213),
                true,
                new Rect(6, 7, 89, 89),
                new Point(96, 96),
                mSize
        ));
        // A 107x128 region at (26,16) in a frame 160 wide and 161 tall, so the bottom margin is
        // 17. Key 130 is identical except for its 160x160 frame, which gives a bottom margin of
        // 16.
        mAtlasMap.put(129, new AtlasData(
                "ic_mode_360_mod_selected",
                new Rect(512, 1692, 619, 1820),
                true,
                new Rect(26, 16, 133, 144),
                new Point(160, 161),
                mSize
        ));
        mAtlasMap.put(130, new AtlasData(
                "ic_mode_360_mod_unselected",
                new Rect(398, 4118, 505, 4246),
                true,
                new Rect(26, 16, 133, 144),
                new Point(160, 160),
                mSize
        ));
        // A 107x133 region at (27,14) in 160x160, with 26 on the right and 13 at the bottom. Key
        // 132 is stacked under it at x=492, starting at 1554 after this one ends at 1549.
        mAtlasMap.put(131, new AtlasData(
                "ic_mode_ar_stickers",
                new Rect(492, 1416, 599, 1549),
                true,
                new Rect(27, 14, 134, 147),
                new Point(160, 160),
                mSize
        ));
        mAtlasMap.put(132, new AtlasData(
                "ic_mode_ar_stickers_active",
                new Rect(492, 1554, 599, 1687),
                true,
                new Rect(27, 14, 134, 147),
                new Point(160, 160),
                mSize
        ));
        // An 83x102 region at (23,13) in 128x128, with 22 on the right and 13 at the bottom. Key
        // 177 has the same second rectangle and frame.
        mAtlasMap.put(133, new AtlasData(
                "ic_mode_ar_stickers_slider",
                new Rect(545, 3890, 628, 3992),
                true,
                new Rect(23, 13, 106, 115),
                new Point(128, 128),
                mSize
        ));
        // A 106x107 region at (27,27) in 160x160, with 27 on the right and 26 at the bottom. Key
        // 135 matches it.
        mAtlasMap.put(134, new AtlasData(
                "ic_mode_bw",
                new Rect(512, 1304, 618, 1411),
                true,
                new Rect(27, 27, 133, 134),
                new Point(160, 160),
                mSize
        ));
        mAtlasMap.put(135, new AtlasData(
                "ic_mode_bw_active",
                new Rect(552, 5103, 658, 5210),
                true,
                new Rect(27, 27, 133, 134),
                new Point(160, 160),
                mSize
        ));
        // An 82x83 region at (23,22) in 128x128, with 23 on the right and 23 at the bottom. Key
        // 137 matches it and starts five pixels below, at x=907.
        mAtlasMap.put(136, new AtlasData(
                "ic_mode_bw_active_slider",
                new Rect(904, 4218, 986, 4301),
                true,
                new Rect(23, 22, 105, 105),
                new Point(128, 128),
                mSize
        ));
        mAtlasMap.put(137, new AtlasData(
                "ic_mode_bw_slider",
                new Rect(907, 4306, 989, 4389),
                true,
                new Rect(23, 22, 105, 105),
                new Point(128, 128),
                mSize
        ));
        // A 106x106 region at (27,27), centred in 160x160. Key 139 matches it.
        mAtlasMap.put(138, new AtlasData(
                "ic_mode_cinemagraph",
                new Rect(546, 4646, 652, 4752),
                true,
                new Rect(27, 27, 133, 133),
                new Point(160, 160),
                mSize
        ));
        mAtlasMap.put(139, new AtlasData(
                "ic_mode_cinemagraph_active",
                new Rect(569, 4757, 675, 4863),
                true,
                new Rect(27, 27, 133, 133),
                new Point(160, 160),
                mSize
        ));
        // An 82x82 region at (23,23), centred in 128x128. Key 141 matches it.
        mAtlasMap.put(140, new AtlasData(
                "ic_mode_cinemagraph_active_slider",
                new Rect(680, 4834, 762, 4916),
                true,
                new Rect(23, 23, 105, 105),
                new Point(128, 128),
                mSize
        ));
        mAtlasMap.put(141, new AtlasData(
                "ic_mode_cinemagraph_slider",
                new Rect(684, 4964, 766, 5046),
                true,
                new Rect(23, 23, 105, 105),
                new Point(128, 128),
                mSize
        ));
        // A 104x108 region at (28,26), centred with 28 on each side and 26 above and below. Key
        // 143 matches it.
        mAtlasMap.put(142, new AtlasData(
                "ic_mode_depth",
                new Rect(724, 1476, 828, 1584),
                true,
                new Rect(28, 26, 132, 134),
                new Point(160, 160),
                mSize
        ));
        mAtlasMap.put(143, new AtlasData(
                "ic_mode_depth_active",
                new Rect(734, 1688, 838, 1796),
                true,
                new Rect(28, 26, 132, 134),
                new Point(160, 160),
                mSize
        ));
        // An 80x84 region at (24,22), with 24 on the right and 22 at the bottom. Key 145 matches
        // it.
        mAtlasMap.put(144, new AtlasData(
                "ic_mode_depth_active_slider",
                new Rect(744, 4520, 824, 4604),
                true,
                new Rect(24, 22, 104, 106),
                new Point(128, 128),
                mSize
        ));
        mAtlasMap.put(145, new AtlasData(
                "ic_mode_depth_slider",
                new Rect(817, 4145, 897, 4229),
                true,
                new Rect(24, 22, 104, 106),
                new Point(128, 128),
                mSize
        ));
        // A 58x59 region at (35,34) in 128x128, with 35 on the right and 35 at the bottom.
        mAtlasMap.put(146, new AtlasData(
                "ic_mode_dot",
                new Rect(830, 3480, 888, 3539),
                true,
                new Rect(35, 34, 93, 93),
                new Point(128, 128),
                mSize
        ));
        // A 118x116 region at (21,22) in 160x160, with 21 on the right and 22 at the bottom. Keys
        // 148, 196, 197, 208 and 209 use this same second rectangle and frame.
        mAtlasMap.put(147, new AtlasData(
                "ic_mode_face_filters",
                new Rect(382, 3997, 500, 4113),
                true,
                new Rect(21, 22, 139, 138),
                new Point(160, 160),
                mSize
        ));
        mAtlasMap.put(148, new AtlasData(
                "ic_mode_face_filters_active",
                new Rect(505, 3997, 623, 4113),
                true,
                new Rect(21, 22, 139, 138),
                new Point(160, 160),
                mSize
        ));
        // A 90x90 region at (19,19), centred in 128x128. The same frame data also appears for keys
        // 69, 150, 198, 199, 210 and 211.
        mAtlasMap.put(149, new AtlasData(
                "ic_mode_face_filters_active_slider",
                new Rect(834, 1572, 924, 1662),
                true,
                new Rect(19, 19, 109, 109),
                new Point(128, 128),
                mSize
        ));
        mAtlasMap.put(150, new AtlasData(
                "ic_mode_face_filters_slider",
                new Rect(477, 2197, 567, 2287),
                true,
                new Rect(19, 19, 109, 109),
                new Point(128, 128),
                mSize
        ));
        // A 75x128 region at (42,16) in a 160x161 frame. Key 175 has the same values, while keys
        // 152 and 176 keep the same second rectangle in a 160x160 frame.
        mAtlasMap.put(151, new AtlasData(
                "ic_mode_front_selected",
                new Rect(442, 2308, 517, 2436),
                true,
                new Rect(42, 16, 117, 144),
                new Point(160, 161),
                mSize
        ));
        mAtlasMap.put(152, new AtlasData(
                "ic_mode_front_unselected",
                new Rect(530, 2970, 605, 3098),
                true,
                new Rect(42, 16, 117, 144),
                new Point(160, 160),
                mSize
        ));
        // A 122x80 region at (19,40) in 160x160, centred with 19 and 40 on opposite sides. Keys
        // 154, 169 and 170 reuse these values.
        mAtlasMap.put(153, new AtlasData(
                "ic_mode_group_selfie",
                new Rect(604, 1603, 726, 1683),
                true,
                new Rect(19, 40, 141, 120),
                new Point(160, 160),
                mSize
        ));
        mAtlasMap.put(154, new AtlasData(
                "ic_mode_group_selfie_active",
                new Rect(446, 5018, 568, 5098),
                true,
                new Rect(19, 40, 141, 120),
                new Point(160, 160),
                mSize
        ));
        // A 106x108 region at (27,27), with 27 on the right and 25 at the bottom. Key 156 matches
        // it.
        mAtlasMap.put(155, new AtlasData(
                "ic_mode_live",
                new Rect(745, 1801, 851, 1909),
                true,
                new Rect(27, 27, 133, 135),
                new Point(160, 160),
                mSize
        ));
        mAtlasMap.put(156, new AtlasData(
                "ic_mode_live_active",
                new Rect(719, 1932, 825, 2040),
                true,
                new Rect(27, 27, 133, 135),
                new Point(160, 160),
                mSize
        ));
        // An 82x84 region at (23,23), with 23 on the right and 21 at the bottom. Key 160 matches
        // it.
        mAtlasMap.put(157, new AtlasData(
                "ic_mode_live_active_slider",
                new Rect(788, 1288, 870, 1372),
                true,
                new Rect(23, 23, 105, 107),
                new Point(128, 128),
                mSize
        ));
        // A 107x106 region at (27,27), with 26 on the right and 27 at the bottom. Key 159 is
        // stacked under it, starting at 4350 after this one ends at 4345.
        mAtlasMap.put(158, new AtlasData(
                "ic_mode_live_filters",
                new Rect(512, 4239, 619, 4345),
                true,
                new Rect(27, 27, 134, 133),
                new Point(160, 160),
                mSize
        ));
        mAtlasMap.put(159, new AtlasData(
                "ic_mode_live_filters_tap",
                new Rect(512, 4350, 619, 4456),
                true,
                new Rect(27, 27, 134, 133),
                new Point(160, 160),
                mSize
        ));
        mAtlasMap.put(160, new AtlasData(
                "ic_mode_live_slider",
                new Rect(831, 3815, 913, 3899),
                true,
                new Rect(23, 23, 105, 107),
                new Point(128, 128),
                mSize
        ));
        // Key 161: a 128x94 region at (16,33) in 160x160, centred with 16 on each side and 33
        // above and below. Key 162 matches it.
        mAtlasMap.put(161, new AtlasData(
                "ic_mode_live_youtube",
                new Rect(412, 3898, 540, 3992),
                true,
                new Rect(16, 33, 144, 127),
                new Point(160, 160),
                mSize
        ));
        mAtlasMap.put(162, new AtlasData(
                "ic_mode_live_youtube_active",
                new Rect(623, 1377, 751, 1471),
                true,
                new Rect(16, 33, 144, 127),
                new Point(160, 160),
                mSize
        ));
        // Key 163: a 98x72 region at (15,28) in 128x128, centred with 15 on each side and 28 above
        // and below. Key 164 matches it.
        mAtlasMap.put(163, new AtlasData(
                "ic_mode_live_youtube_active_slider",
                new Rect(583, 2049, 681, 2121),
                true,
                new Rect(15, 28, 113, 100),
                new Point(128, 128),
                mSize
        ));
        mAtlasMap.put(164, new AtlasData(
                "ic_mode_live_youtube_slider",
                new Rect(750, 3643, 848, 3715),
                true,
                new Rect(15, 28, 113, 100),
                new Point(128, 128),
                mSize
        ));
        // A 99x118 region at (25,21) in 160x160, with 36 on the right and 21 at the bottom. Key
        // 166 matches it.
        mAtlasMap.put(165, new AtlasData(
                "ic_mode_lowlight",
                new Rect(143, 4976, 242, 5094),
                true,
                new Rect(25, 21, 124, 139),
                new Point(160, 160),
                mSize
        ));
        mAtlasMap.put(166, new AtlasData(
                "ic_mode_lowlight_tap",
                new Rect(398, 4549, 497, 4667),
                true,
                new Rect(25, 21, 124, 139),
                new Point(160, 160),
                mSize
        ));
        // A 128x128 region at (16,16), centred in 160x160. Key 168 is stacked below it at
        // (412,3523), since 3518 plus five is 3523.
        mAtlasMap.put(167, new AtlasData(
                "ic_mode_macro",
                new Rect(412, 3390, 540, 3518),
                true,
                new Rect(16, 16, 144, 144),
                new Point(160, 160),
                mSize
        ));
        mAtlasMap.put(168, new AtlasData(
                "ic_mode_macro_active",
                new Rect(412, 3523, 540, 3651),
                true,
                new Rect(16, 16, 144, 144),
                new Point(160, 160),
                mSize
        ));
        mAtlasMap.put(169, new AtlasData(
                "ic_mode_pano",
                new Rect(395, 5224, 517, 5304),
                true,
                new Rect(19, 40, 141, 120),
                new Point(160, 160),
                mSize
        ));
        mAtlasMap.put(170, new AtlasData(
                "ic_mode_pano_active",
                new Rect(391, 5309, 513, 5389),
                true,
                new Rect(19, 40, 141, 120),
                new Point(160, 160),
                mSize
        ));
        // A 94x62 region at (17,33) in 128x128, centred. Keys 172, 178 and 179 reuse these values.
        mAtlasMap.put(171, new AtlasData(
                "ic_mode_pano_active_slider",
                new Rect(737, 2577, 831, 2639),
                true,
                new Rect(17, 33, 111, 95),
                new Point(128, 128),
                mSize
        ));
        mAtlasMap.put(172, new AtlasData(
                "ic_mode_pano_slider",
                new Rect(898, 3028, 992, 3090),
                true,
                new Rect(17, 33, 111, 95),
                new Point(128, 128),
                mSize
        ));
        // A 106x106 region at (27,27), centred. Key 174 matches it.
        mAtlasMap.put(173, new AtlasData(
                "ic_mode_portrait",
                new Rect(569, 4868, 675, 4974),
                true,
                new Rect(27, 27, 133, 133),
                new Point(160, 160),
                mSize
        ));
        mAtlasMap.put(174, new AtlasData(
                "ic_mode_portrait_tap",
                new Rect(573, 4979, 679, 5085),
                true,
                new Rect(27, 27, 133, 133),
                new Point(160, 160),
                mSize
        ));
        // The same 75x128 region at (42,16) in a 160x161 frame as key 151. Key 176, just below it
        // in the atlas, uses a 160x160 frame instead.
        mAtlasMap.put(175, new AtlasData(
                "ic_mode_rear_selected",
                new Rect(545, 3103, 620, 3231),
                true,
                new Rect(42, 16, 117, 144),
                new Point(160, 161),
                mSize
        ));
        mAtlasMap.put(176, new AtlasData(
                "ic_mode_rear_unselected",
                new Rect(545, 3236, 620, 3364),
                true,
                new Rect(42, 16, 117, 144),
                new Point(160, 160),
                mSize
        ));
        // The same 83x102 region at (23,13) in 128x128 as key 133, at a different atlas spot.
        mAtlasMap.put(177, new AtlasData(
                "ic_mode_slider_ar_stickers_selected",
                new Rect(625, 2653, 708, 2755),
                true,
                new Rect(23, 13, 106, 115),
                new Point(128, 128),
                mSize
        ));
        mAtlasMap.put(178, new AtlasData(
                "ic_mode_slider_group_selfie",
                new Rect(898, 3095, 992, 3157),
                true,
                new Rect(17, 33, 111, 95),
                new Point(128, 128),
                mSize
        ));
        mAtlasMap.put(179, new AtlasData(
                "ic_mode_slider_group_selfie_selected",
                new Rect(893, 3162, 987, 3224),
                true,
                new Rect(17, 33, 111, 95),
                new Point(128, 128),
                mSize
        ));
        // A 70x71 region at (29,28). Key 181 is 71x70 at (28,29), so both second rectangles end at
        // (99,99).
        mAtlasMap.put(180, new AtlasData(
                "ic_mode_slider_info",
                new Rect(662, 2577, 732, 2648),
                true,
                new Rect(29, 28, 99, 99),
                new Point(128, 128),
                mSize
        ));
        mAtlasMap.put(181, new AtlasData(
                "ic_mode_slider_info_visited",
                new Rect(797, 2312, 868, 2382),
                true,
                new Rect(28, 29, 99, 99),
                new Point(128, 128),
                mSize
        ));
        // An 83x82 region at (23,23), with 22 on the right and 23 at the bottom. Key 183 matches
        // it and starts five pixels below.
        mAtlasMap.put(182, new AtlasData(
                "ic_mode_slider_live_filters",
                new Rect(896, 4394, 979, 4476),
                true,
                new Rect(23, 23, 106, 105),
                new Point(128, 128),
                mSize
        ));
        mAtlasMap.put(183, new AtlasData(
                "ic_mode_slider_live_filters_selected",
                new Rect(892, 4481, 975, 4563),
                true,
                new Rect(23, 23, 106, 105),
                new Point(128, 128),
                mSize
        ));
        // A 76x90 region at (22,19), with 30 on the right and 19 at the bottom. Key 185 matches
        // it.
        mAtlasMap.put(184, new AtlasData(
                "ic_mode_slider_lowlight",
                new Rect(915, 1365, 991, 1455),
                true,
                new Rect(22, 19, 98, 109),
                new Point(128, 128),
                mSize
        ));
        mAtlasMap.put(185, new AtlasData(
                "ic_mode_slider_lowlight_selected",
                new Rect(662, 2482, 738, 2572),
                true,
                new Rect(22, 19, 98, 109),
                new Point(128, 128),
                mSize
        ));
        // A 98x98 region at (15,15), centred. Key 187 matches it.
        mAtlasMap.put(186, new AtlasData(
                "ic_mode_slider_macro",
                new Rect(722, 2837, 820, 2935),
                true,
                new Rect(15, 15, 113, 113),
                new Point(128, 128),
                mSize
        ));
        mAtlasMap.put(187, new AtlasData(
                "ic_mode_slider_macro_selected",
                new Rect(625, 3146, 723, 3244),
                true,
                new Rect(15, 15, 113, 113),
                new Point(128, 128),
                mSize
        ));
        // A 74x75 region at (27,26), with 27 on the right and 27 at the bottom. Key 189 matches it
        // and sits directly below at the same x=918.
        mAtlasMap.put(188, new AtlasData(
                "ic_mode_slider_modes",
                new Rect(918, 2381, 992, 2456),
                true,
                new Rect(27, 26, 101, 101),
                new Point(128, 128),
                mSize
        ));
        mAtlasMap.put(189, new AtlasData(
                "ic_mode_slider_modes_selected",
                new Rect(918, 2461, 992, 2536),
                true,
                new Rect(27, 26, 101, 101),
                new Point(128, 128),
                mSize
        ));
        // A 90x83 region at (19,18). Key 191 is 90x82 at (19,19), so the two differ by one row at
        // the top while both end at (109,101).
        mAtlasMap.put(190, new AtlasData(
                "ic_mode_slider_photo",
                new Rect(624, 4250, 714, 4333),
                true,
                new Rect(19, 18, 109, 101),
                new Point(128, 128),
                mSize
        ));
        mAtlasMap.put(191, new AtlasData(
                "ic_mode_slider_photo_selected",
                new Rect(736, 4058, 826, 4140),
                true,
                new Rect(19, 19, 109, 101),
                new Point(128, 128),
                mSize
        ));
        // An 82x83 region at (23,22), with 23 on the right and 23 at the bottom. Key 193 matches
        // it at (680,4746).
        mAtlasMap.put(192, new AtlasData(
                "ic_mode_slider_portrait",
                new Rect(657, 4658, 739, 4741),
                true,
                new Rect(23, 22, 105, 105),
                new Point(128, 128),
                mSize
        ));
        mAtlasMap.put(193, new AtlasData(
                "ic_mode_slider_portrait_selected",
                new Rect(680, 4746, 762, 4829),
                true,
                new Rect(23, 22, 105, 105),
                new Point(128, 128),
                mSize
        ));
        // An 82x59 region at (23,34), with 23 on the right and 35 at the bottom. Key 195 matches
        // it.
        mAtlasMap.put(194, new AtlasData(
                "ic_mode_slider_video",
                new Rect(858, 5090, 940, 5149),
                true,
                new Rect(23, 34, 105, 93),
                new Point(128, 128),
                mSize
        ));
        mAtlasMap.put(195, new AtlasData(
                "ic_mode_slider_video_selected",
                new Rect(386, 5552, 468, 5611),
                true,
                new Rect(23, 34, 105, 93),
                new Point(128, 128),
                mSize
        ));
        mAtlasMap.put(196, new AtlasData(
                "ic_mode_slowmo",
                new Rect(510, 4118, 628, 4234),
                true,
                new Rect(21, 22, 139, 138),
                new Point(160, 160),
                mSize
        ));
        mAtlasMap.put(197, new AtlasData(
                "ic_mode_slowmo_active",
                new Rect(446, 4776, 564, 4892),
                true,
                new Rect(21, 22, 139, 138),
                new Point(160, 160),
                mSize
        ));
        mAtlasMap.put(198, new AtlasData(
                "ic_mode_slowmo_active_slider",
                new Rect(572, 2197, 662, 2287),
                true,
                new Rect(19, 19, 109, 109),
                new Point(128, 128),
                mSize
        ));
        mAtlasMap.put(199, new AtlasData(
                "ic_mode_slowmo_slider",
                new Rect(667, 2144, 757, 2234),
                true,
                new Rect(19, 19, 109, 109),
                new Point(128, 128),
                mSize
        ));
        // A 106x107 region at (27,26), with 27 on the right and 27 at the bottom. Key 201 matches
        // it.
        mAtlasMap.put(200, new AtlasData(
                "ic_mode_spot_color",
                new Rect(401, 4407, 507, 4514),
                true,
                new Rect(27, 26, 133, 133),
                new Point(160, 160),
                mSize
        ));
        mAtlasMap.put(201, new AtlasData(
                "ic_mode_spot_color_active",
                new Rect(502, 4534, 608, 4641),
                true,
                new Rect(27, 26, 133, 133),
                new Point(160, 160),
                mSize
        ));
        // An 82x84 region at (23,22), with 23 on the right and 22 at the bottom. Key 203 matches
        // it and is stacked five pixels below.
        mAtlasMap.put(202, new AtlasData(
                "ic_mode_spot_color_active_slider",
                new Rect(831, 3904, 913, 3988),
                true,
                new Rect(23, 22, 105, 106),
                new Point(128, 128),
                mSize
        ));
        mAtlasMap.put(203, new AtlasData(
                "ic_mode_spot_color_slider",
                new Rect(831, 3993, 913, 4077),
                true,
                new Rect(23, 22, 105, 106),
                new Point(128, 128),
                mSize
        ));
        // A 112x112 region at (24,24), centred in 160x160. Key 205 is stacked below it, starting
        // at 3603.
        mAtlasMap.put(204, new AtlasData(
                "ic_mode_text",
                new Rect(545, 3486, 657, 3598),
                true,
                new Rect(24, 24, 136, 136),
                new Point(160, 160),
                mSize
        ));
        mAtlasMap.put(205, new AtlasData(
                "ic_mode_text_active",
                new Rect(545, 3603, 657, 3715),
                true,
                new Rect(24, 24, 136, 136),
                new Point(160, 160),
                mSize
        ));
        // An 87x87 region at (20,21), with 21 on the right and 20 at the bottom. Key 207 matches
        // it.
        mAtlasMap.put(206, new AtlasData(
                "ic_mode_text_active_slider",
                new Rect(892, 2936, 979, 3023),
                true,
                new Rect(20, 21, 107, 108),
                new Point(128, 128),
                mSize
        ));
        mAtlasMap.put(207, new AtlasData(
                "ic_mode_text_slider",
                new Rect(633, 4072, 720, 4159),
                true,
                new Rect(20, 21, 107, 108),
                new Point(128, 128),
                mSize
        ));
        mAtlasMap.put(208, new AtlasData(
                "ic_mode_timelapse",
                new Rect(446, 4897, 564, 5013),
                true,
                new Rect(21, 22, 139, 138),
                new Point(160, 160),
                mSize
        ));
        mAtlasMap.put(209, new AtlasData(
                "ic_mode_timelapse_active",
                new Rect(429, 5103, 547, 5219),
                true,
                new Rect(21, 22, 139, 138),
                new Point(160, 160),
                mSize
        ));
        mAtlasMap.put(210, new AtlasData(
                "ic_mode_timelapse_active_slider",
                new Rect(702, 2292, 792, 2382),
                true,
                new Rect(19, 19, 109, 109),
                new Point(128, 128),
                mSize
        ));
        mAtlasMap.put(211, new AtlasData(
                "ic_mode_timelapse_slider",
                new Rect(718, 2387, 808, 2477),
                true,
                new Rect(19, 19, 109, 109),
                new Point(128, 128),
                mSize
        ));
        // A 149x118 region at (40,55) in 228x228, with 39 on the right and 55 at the bottom.
        mAtlasMap.put(212, new AtlasData(
                "ic_night_landscape_normal_57dp",
                new Rect(244, 4549, 393, 4667),
                true,
                new Rect(40, 55, 189, 173),
                new Point(228, 228),
                mSize
        ));
        // A 212x167 region at (13,28), with 3 on the right and 33 at the bottom.
        mAtlasMap.put(213, new AtlasData(
                "ic_night_landscape_selected_57dp",
                new Rect(295, 1706, 507, 1873),
                true,
                new Rect(13, 28, 225, 195),
                new Point(228, 228),
                mSize
        ));
        // A 144x140 region at (40,45), with 44 on the right and 43 at the bottom.
        mAtlasMap.put(214, new AtlasData(
                "ic_night_portrait_normal_57dp",
                new Rect(247, 4271, 391, 4411),
                true,
                new Rect(40, 45, 184, 185),
                new Point(228, 228),
                mSize
        ));
        // A 204x198 region at (13,17), with 11 on the right and 13 at the bottom.
        mAtlasMap.put(215, new AtlasData(
                "ic_night_portrait_selected_57dp",
                new Rect(295, 923, 499, 1121),
                true,
                new Rect(13, 17, 217, 215),
                new Point(228, 228),
                mSize
        ));
        // A 91x90 region at (19,19), with 18 on the right and 19 at the bottom, the same frame
        // data as keys 90 and 91. Key 217 matches it too.
        mAtlasMap.put(216, new AtlasData(
                "ic_online_help",
                new Rect(774, 1098, 865, 1188),
                true,
                new Rect(19, 19, 110, 109),
                new Point(128, 128),
                mSize
        ));
        mAtlasMap.put(217, new AtlasData(
                "ic_online_help_active",
                new Rect(877, 1187, 968, 1277),
                true,
                new Rect(19, 19, 110, 109),
                new Point(128, 128),
                mSize
        ));
        // A 71x74 region at (26,27) in 128x128. In each pair from keys 218 to 229, the second
        // entry is 8 pixels smaller in each direction and its offset is 4 larger; here key 219 is
        // 63x66 at (30,31).
        mAtlasMap.put(218, new AtlasData(
                "ic_option_blur_01",
                new Rect(826, 3330, 897, 3404),
                true,
                new Rect(26, 27, 97, 101),
                new Point(128, 128),
                mSize
        ));
        mAtlasMap.put(219, new AtlasData(
                "ic_option_blur_01_selected",
                new Rect(929, 1625, 992, 1691),
                true,
                new Rect(30, 31, 93, 97),
                new Point(128, 128),
                mSize
        ));
        // A 73x78 region at (24,25), with 31 on the right and 25 at the bottom. Key 221 is 65x70
        // at (28,29).
        mAtlasMap.put(220, new AtlasData(
                "ic_option_blur_02",
                new Rect(824, 3247, 897, 3325),
                true,
                new Rect(24, 25, 97, 103),
                new Point(128, 128),
                mSize
        ));
        mAtlasMap.put(221, new AtlasData(
                "ic_option_blur_02_selected",
                new Rect(551, 5557, 616, 5627),
                true,
                new Rect(28, 29, 93, 99),
                new Point(128, 128),
                mSize
        ));
        mAtlasMap.put(222, new AtlasData(
                "ic_option_blur_03",
                new Rect(473, 5554, 546, 5632),
                true,
                new Rect(24, 25, 97, 103),
                new Point(128, 128),
                mSize
        ));
        mAtlasMap.put(223, new AtlasData(
                "ic_option_blur_03_selected",
                new Rect(849, 5491, 914, 5561),
                true,
                new Rect(28, 29, 93, 99),
                new Point(128, 128),
                mSize
        ));
        // An 81x82 region at (22,23), with 25 on the right and 23 at the bottom. Key 225 is 73x74
        // at (26,27).
        mAtlasMap.put(224, new AtlasData(
                "ic_option_blur_04",
                new Rect(704, 5296, 785, 5378),
                true,
                new Rect(22, 23, 103, 105),
                new Point(128, 128),
                mSize
        ));
        mAtlasMap.put(225, new AtlasData(
                "ic_option_blur_04_selected",
                new Rect(600, 5401, 673, 5475),
                true,
                new Rect(26, 27, 99, 101),
                new Point(128, 128),
                mSize
        ));
        // An 85x86 region at (20,21), with 23 on the right and 21 at the bottom. Key 227 is 77x78
        // at (24,25).
        mAtlasMap.put(226, new AtlasData(
                "ic_option_blur_05",
                new Rect(626, 4429, 711, 4515),
                true,
                new Rect(20, 21, 105, 107),
                new Point(128, 128),
                mSize
        ));
        mAtlasMap.put(227, new AtlasData(
                "ic_option_blur_05_selected",
                new Rect(915, 1282, 992, 1360),
                true,
                new Rect(24, 25, 101, 103),
                new Point(128, 128),
                mSize
        ));
        // An 87x90 region at (18,19), with 23 on the right and 19 at the bottom. Key 229 is 79x82
        // at (22,23).
        mAtlasMap.put(228, new AtlasData(
                "ic_option_blur_06",
                new Rect(743, 2482, 830, 2572),
                true,
                new Rect(18, 19, 105, 109),
                new Point(128, 128),
                mSize
        ));
        mAtlasMap.put(229, new AtlasData(
                "ic_option_blur_06_selected",
                new Rect(790, 5296, 869, 5378),
                true,
                new Rect(22, 23, 101, 105),
                new Point(128, 128),
                mSize
        ));
        // A 98x94 region at (15,15), with 15 on the right and 19 at the bottom. Key 231 is 90x86
        // at (19,19), 4 inside each edge.
        mAtlasMap.put(230, new AtlasData(
                "ic_option_makeup",
                new Rect(731, 1589, 829, 1683),
                true,
                new Rect(15, 15, 113, 109),
                new Point(128, 128),
                mSize
        ));
        mAtlasMap.put(231, new AtlasData(
                "ic_option_makeup_selected",
                new Rect(736, 3888, 826, 3974),
                true,
                new Rect(19, 19, 109, 105),
                new Point(128, 128),
                mSize
        ));
        // An 82x82 region at (23,23), centred. Key 233 is 74x74 at (27,27), and key 236 repeats
        // this entry's frame data.
        mAtlasMap.put(232, new AtlasData(
                "ic_option_mono",
                new Rect(767, 4746, 849, 4828),
                true,
                new Rect(23, 23, 105, 105),
                new Point(128, 128),
                mSize
        ));
        mAtlasMap.put(233, new AtlasData(
                "ic_option_mono_selected",
                new Rect(918, 2699, 992, 2773),
                true,
                new Rect(27, 27, 101, 101),
                new Point(128, 128),
                mSize
        ));
        // A 98x98 region at (15,15), centred. Key 235 is 90x90 at (19,19).
        mAtlasMap.put(234, new AtlasData(
                "ic_option_morning",
                new Rect(625, 3249, 723, 3347),
                true,
                new Rect(15, 15, 113, 113),
                new Point(128, 128),
                mSize
        ));
        mAtlasMap.put(235, new AtlasData(
                "ic_option_morning_selected",
                new Rect(768, 2644, 858, 2734),
                true,
                new Rect(19, 19, 109, 109),
                new Point(128, 128),
                mSize
        ));
        mAtlasMap.put(236, new AtlasData(
                "ic_option_portrait",
                new Rect(767, 4833, 849, 4915),
                true,
                new Rect(23, 23, 105, 105),
                new Point(128, 128),
                mSize
        ));
        mAtlasMap.put(237, new AtlasData(
                "ic_option_portrait_selected",
                new Rect(918, 2778, 992, 2852),
                true,
                new Rect(27, 27, 101, 101),
                new Point(128, 128),
                mSize
        ));
        // A 74x74 region at (27,27), centred. Key 239 is 67x66 at (30,31): its left edge moves in
        // by 3 and its top, right and bottom edges by 4.
        mAtlasMap.put(238, new AtlasData(
                "ic_option_side_light",
                new Rect(918, 2857, 992, 2931),
                true,
                new Rect(27, 27, 101, 101),
                new Point(128, 128),
                mSize
        ));
        mAtlasMap.put(239, new AtlasData(
                "ic_option_side_light_selected",
                new Rect(830, 3409, 897, 3475),
                true,
                new Rect(30, 31, 97, 97),
                new Point(128, 128),
                mSize
        ));
        // An 83x82 region at (22,23), with 23 on the right and 23 at the bottom. Key 241 is 74x74
        // at (27,27).
        mAtlasMap.put(240, new AtlasData(
                "ic_option_stage",
                new Rect(892, 4568, 975, 4650),
                true,
                new Rect(22, 23, 105, 105),
                new Point(128, 128),
                mSize
        ));
        mAtlasMap.put(241, new AtlasData(
                "ic_option_stage_selected",
                new Rect(657, 3993, 731, 4067),
                true,
                new Rect(27, 27, 101, 101),
                new Point(128, 128),
                mSize
        ));
        // A 58x54 region at (4,8) in a 64x64 frame, with 2 on the right and 2 at the bottom. Keys
        // 242 to 247 and 251 to 253 share this second rectangle and frame.
        mAtlasMap.put(242, new AtlasData(
                "ic_pano_down",
                new Rect(829, 4641, 887, 4695),
                true,
                new Rect(4, 8, 62, 62),
                new Point(64, 64),
                mSize
        ));
        mAtlasMap.put(243, new AtlasData(
                "ic_pano_down_error",
                new Rect(891, 5259, 949, 5313),
                true,
                new Rect(4, 8, 62, 62),
                new Point(64, 64),
                mSize
        ));
        mAtlasMap.put(244, new AtlasData(
                "ic_pano_down_hl",
                new Rect(874, 5318, 932, 5372),
                true,
                new Rect(4, 8, 62, 62),
                new Point(64, 64),
                mSize
        ));
        mAtlasMap.put(245, new AtlasData(
                "ic_pano_left",
                new Rect(880, 5377, 938, 5431),
                true,
                new Rect(4, 8, 62, 62),
                new Point(64, 64),
                mSize
        ));
        mAtlasMap.put(246, new AtlasData(
                "ic_pano_left_error",
                new Rect(680, 5562, 738, 5616),
                true,
                new Rect(4, 8, 62, 62),
                new Point(64, 64),
                mSize
        ));
        mAtlasMap.put(247, new AtlasData(
                "ic_pano_left_hl",
                new Rect(743, 5562, 801, 5616),
                true,
                new Rect(4, 8, 62, 62),
                new Point(64, 64),
                mSize
        ));
        // A 54x58 region at (5,5) in a frame 65 wide and 64 tall, with 6 on the right and 1 at the
        // bottom. Keys 249 and 250 share these values.
        mAtlasMap.put(248, new AtlasData(
                "ic_pano_right",
                new Rect(621, 5557, 675, 5615),
                true,
                new Rect(5, 5, 59, 63),
                new Point(65, 64),
                mSize
        ));
        mAtlasMap.put(249, new AtlasData(
                "ic_pano_right_error",
                new Rect(869, 5566, 923, 5624),
                true,
                new Rect(5, 5, 59, 63),
                new Point(65, 64),
                mSize
        ));
        mAtlasMap.put(250, new AtlasData(
                "ic_pano_right_hl",
                new Rect(919, 5436, 973, 5494),
                true,
                new Rect(5, 5, 59, 63),
                new Point(65, 64),
                mSize
        ));
        mAtlasMap.put(251, new AtlasData(
                "ic_pano_up",
                new Rect(806, 5566, 864, 5620),
                true,
                new Rect(4, 8, 62, 62),
                new Point(64, 64),
                mSize
        ));
        mAtlasMap.put(252, new AtlasData(
                "ic_pano_up_error",
                new Rect(919, 5499, 977, 5553),
                true,
                new Rect(4, 8, 62, 62),
                new Point(64, 64),
                mSize
        ));
        mAtlasMap.put(253, new AtlasData(
                "ic_pano_up_hl",
                new Rect(928, 5558, 986, 5612),
                true,
                new Rect(4, 8, 62, 62),
                new Point(64, 64),
                mSize
        ));
        // A 46x58 region at (31,19) in 96x96, with 19 on the right and 19 at the bottom, so it
        // sits further right than left.
        mAtlasMap.put(254, new AtlasData(
                "ic_play",
                new Rect(942, 4823, 988, 4881),
                true,
                new Rect(31, 19, 77, 77),
                new Point(96, 96),
                mSize
        ));
        // An 82x74 region at (7,11), centred in 96x96.
        mAtlasMap.put(255, new AtlasData(
                "ic_print",
                new Rect(386, 5473, 468, 5547),
                true,
                new Rect(7, 11, 89, 85),
                new Point(96, 96),
                mSize
        ));
        // An 86x86 region at (29,29), centred in a 144x144 frame. Key 257 matches it.
        mAtlasMap.put(256, new AtlasData(
                "ic_pro_close",
                new Rect(726, 4145, 812, 4231),
                true,
                new Rect(29, 29, 115, 115),
                new Point(144, 144),
                mSize
        ));
        mAtlasMap.put(257, new AtlasData(
                "ic_pro_close_tap",
                new Rect(716, 4386, 802, 4472),
                true,
                new Rect(29, 29, 115, 115),
                new Point(144, 144),
                mSize
        ));
        // A 62x95 region at (31,16) in 128x128, with 35 on the right and 17 at the bottom.
        mAtlasMap.put(258, new AtlasData(
                "ic_pro_fold",
                new Rect(848, 1377, 910, 1472),
                true,
                new Rect(31, 16, 93, 111),
                new Point(128, 128),
                mSize
        ));
        // A 39x40 region at (1,0) in a 40x40 frame, with one pixel spare on the left only.
        mAtlasMap.put(259, new AtlasData(
                "ic_pro_mf_start",
                new Rect(247, 2578, 286, 2618),
                true,
                new Rect(1, 0, 40, 40),
                new Point(40, 40),
                mSize
        ));
        // A 51x75 region at (45,32) in 144x144, with 48 on the right and 37 at the bottom.
        mAtlasMap.put(260, new AtlasData(
                "ic_pro_sidebar_caret",
                new Rect(936, 3561, 987, 3636),
                true,
                new Rect(45, 32, 96, 107),
                new Point(144, 144),
                mSize
        ));
        // An 87x86 region at (5,5) in 96x96, with 4 on the right and 5 at the bottom.
        mAtlasMap.put(261, new AtlasData(
                "ic_qrcode",
                new Rect(624, 4338, 711, 4424),
                true,
                new Rect(5, 5, 92, 91),
                new Point(96, 96),
                mSize
        ));
        // A 94x92 region at (1,1), with 1 on the right and 3 at the bottom.
        mAtlasMap.put(262, new AtlasData(
                "ic_quickdraw",
                new Rect(750, 3546, 844, 3638),
                true,
                new Rect(1, 1, 95, 93),
                new Point(96, 96),
                mSize
        ));
        // A 58x58 region at (19,19), centred in 96x96.
        mAtlasMap.put(263, new AtlasData(
                "ic_record_indicator",
                new Rect(831, 4082, 889, 4140),
                true,
                new Rect(19, 19, 77, 77),
                new Point(96, 96),
                mSize
        ));
        // A 58x66 region at (35,31) in 128x128, with 35 on the right and 31 at the bottom. Key 265
        // is 50x58 at (39,35).
        mAtlasMap.put(264, new AtlasData(
                "ic_recording_pause",
                new Rect(828, 5209, 886, 5275),
                true,
                new Rect(35, 31, 93, 97),
                new Point(128, 128),
                mSize
        ));
        mAtlasMap.put(265, new AtlasData(
                "ic_recording_pause_tap",
                new Rect(863, 2112, 913, 2170),
                true,
                new Rect(39, 35, 89, 93),
                new Point(128, 128),
                mSize
        ));
        // A 90x90 region at (19,19), centred. Key 267 is 83x82 at (22,23).
        mAtlasMap.put(266, new AtlasData(
                "ic_recording_photo",
                new Rect(769, 2739, 859, 2829),
                true,
                new Rect(19, 19, 109, 109),
                new Point(128, 128),
                mSize
        ));
        mAtlasMap.put(267, new AtlasData(
                "ic_recording_photo_tap",
                new Rect(892, 4655, 975, 4737),
                true,
                new Rect(22, 23, 105, 105),
                new Point(128, 128),
                mSize
        ));
        // A 54x66 region at (43,31), with 31 on the right and 31 at the bottom. Keys 269 and 270
        // are 46x58 at (47,35).
        mAtlasMap.put(268, new AtlasData(
                "ic_recording_play",
                new Rect(891, 5188, 945, 5254),
                true,
                new Rect(43, 31, 97, 97),
                new Point(128, 128),
                mSize
        ));
        mAtlasMap.put(269, new AtlasData(
                "ic_recording_play_highlight",
                new Rect(863, 2642, 909, 2700),
                true,
                new Rect(47, 35, 93, 93),
                new Point(128, 128),
                mSize
        ));
        mAtlasMap.put(270, new AtlasData(
                "ic_recording_play_tap",
                new Rect(945, 4886, 991, 4944),
                true,
                new Rect(47, 35, 93, 93),
                new Point(128, 128),
                mSize
        ));
        // A 77x68 region at (0,9) in an 80x80 frame. It touches the left edge and leaves 3 on the
        // right and 3 at the bottom.
        mAtlasMap.put(271, new AtlasData(
                "ic_reset",
                new Rect(515, 2764, 592, 2832),
                true,
                new Rect(0, 9, 77, 77),
                new Point(80, 80),
                mSize
        ));
        // A 72x72 region at (11,11) in 96x96, with 13 on the right and 13 at the bottom.
        mAtlasMap.put(272, new AtlasData(
                "ic_search",
                new Rect(678, 5414, 750, 5486),
                true,
                new Rect(11, 11, 83, 83),
                new Point(96, 96),
                mSize
        ));
        // An 88x90 region at (20,19) in 128x128, with 20 on the right and 19 at the bottom.
        mAtlasMap.put(273, new AtlasData(
                "ic_settings",
                new Rect(825, 2834, 913, 2924),
                true,
                new Rect(20, 19, 108, 109),
                new Point(128, 128),
                mSize
        ));
        // An 83x82 region at (7,7), with 6 on the right and 7 at the bottom.
        mAtlasMap.put(274, new AtlasData(
                "ic_settings_all_focus",
                new Rect(663, 5122, 746, 5204),
                true,
                new Rect(7, 7, 90, 89),
                new Point(96, 96),
                mSize
        ));
        // A 74x74 region at (11,11), centred in 96x96. Keys 74, 276, 280 and 297 use the same
        // values.
        mAtlasMap.put(275, new AtlasData(
                "ic_settings_auto_comp",
                new Rect(918, 3815, 992, 3889),
                true,
                new Rect(11, 11, 85, 85),
                new Point(96, 96),
                mSize
        ));
        mAtlasMap.put(276, new AtlasData(
                "ic_settings_auto_smile",
                new Rect(918, 3894, 992, 3968),
                true,
                new Rect(11, 11, 85, 85),
                new Point(96, 96),
                mSize
        ));
        // A 66x79 region at (15,9), with 15 on the right and 8 at the bottom. Key 278 matches it.
        mAtlasMap.put(277, new AtlasData(
                "ic_settings_cli_animation",
                new Rect(835, 2474, 901, 2553),
                true,
                new Rect(15, 9, 81, 88),
                new Point(96, 96),
                mSize
        ));
        mAtlasMap.put(278, new AtlasData(
                "ic_settings_cli_instant_review",
                new Rect(836, 2558, 902, 2637),
                true,
                new Rect(15, 9, 81, 88),
                new Point(96, 96),
                mSize
        ));
        // An 85x90 region at (7,3), with 4 on the right and 3 at the bottom.
        mAtlasMap.put(279, new AtlasData(
                "ic_settings_gesture_capture",
                new Rect(611, 5215, 696, 5305),
                true,
                new Rect(7, 3, 92, 93),
                new Point(96, 96),
                mSize
        ));
        mAtlasMap.put(280, new AtlasData(
                "ic_settings_google_lens",
                new Rect(918, 3973, 992, 4047),
                true,
                new Rect(11, 11, 85, 85),
                new Point(96, 96),
                mSize
        ));
        // An 82x82 region at (7,7), centred. Keys 78, 289, 291, 295 and 302 share it.
        mAtlasMap.put(281, new AtlasData(
                "ic_settings_grid",
                new Rect(771, 4920, 853, 5002),
                true,
                new Rect(7, 7, 89, 89),
                new Point(96, 96),
                mSize
        ));
        // Key 282: a 55x40 region at (4,12) in 64x64, with 5 on the right and 12 at the bottom.
        mAtlasMap.put(282, new AtlasData(
                "ic_settings_hasselblad",
                new Rect(769, 2106, 824, 2146),
                true,
                new Rect(4, 12, 59, 52),
                new Point(64, 64),
                mSize
        ));
        // An 82x38 region at (7,29), centred in 96x96.
        mAtlasMap.put(283, new AtlasData(
                "ic_settings_hdr",
                new Rect(680, 4921, 762, 4959),
                true,
                new Rect(7, 29, 89, 67),
                new Point(96, 96),
                mSize
        ));
        // An 83x82 region at (6,7), with 7 on the right and 7 at the bottom. Key 290 matches it.
        mAtlasMap.put(284, new AtlasData(
                "ic_settings_info",
                new Rect(854, 4742, 937, 4824),
                true,
                new Rect(6, 7, 89, 89),
                new Point(96, 96),
                mSize
        ));
        // A 90x26 region at (3,35), centred: a wide, short region.
        mAtlasMap.put(285, new AtlasData(
                "ic_settings_leveler",
                new Rect(704, 5383, 794, 5409),
                true,
                new Rect(3, 35, 93, 61),
                new Point(96, 96),
                mSize
        ));
        // A 58x82 region at (19,7), centred, with the same values as key 123.
        mAtlasMap.put(286, new AtlasData(
                "ic_settings_location",
                new Rect(855, 2225, 913, 2307),
                true,
                new Rect(19, 7, 77, 89),
                new Point(96, 96),
                mSize
        ));
        // An 84x83 region at (7,6), with 5 on the right and 7 at the bottom.
        mAtlasMap.put(287, new AtlasData(
                "ic_settings_postcap_review",
                new Rect(807, 4387, 891, 4470),
                true,
                new Rect(7, 6, 91, 89),
                new Point(96, 96),
                mSize
        ));
        // A 66x82 region at (23,7), with 7 on the right and 7 at the bottom.
        mAtlasMap.put(288, new AtlasData(
                "ic_settings_power_btn",
                new Rect(926, 1938, 992, 2020),
                true,
                new Rect(23, 7, 89, 89),
                new Point(96, 96),
                mSize
        ));
        mAtlasMap.put(289, new AtlasData(
                "ic_settings_radio_off",
                new Rect(771, 5007, 853, 5089),
                true,
                new Rect(7, 7, 89, 89),
                new Point(96, 96),
                mSize
        ));
        mAtlasMap.put(290, new AtlasData(
                "ic_settings_radio_on",
                new Rect(854, 4829, 937, 4911),
                true,
                new Rect(6, 7, 89, 89),
                new Point(96, 96),
                mSize
        ));
        mAtlasMap.put(291, new AtlasData(
                "ic_settings_radio_on_disabled",
                new Rect(858, 4916, 940, 4998),
                true,
                new Rect(7, 7, 89, 89),
                new Point(96, 96),
                mSize
        ));
        // A 78x78 region at (11,7), with 7 on the right and 11 at the bottom.
        mAtlasMap.put(292, new AtlasData(
                "ic_settings_scene_detect",
                new Rect(652, 3807, 730, 3885),
                true,
                new Rect(11, 7, 89, 85),
                new Point(96, 96),
                mSize
        ));
        // A 59x82 region at (19,7), with 18 on the right and 7 at the bottom.
        mAtlasMap.put(293, new AtlasData(
                "ic_settings_selfie_mirror",
                new Rect(927, 3728, 986, 3810),
                true,
                new Rect(19, 7, 78, 89),
                new Point(96, 96),
                mSize
        ));
        // A 90x74 region at (3,11), with 3 on the right and 11 at the bottom.
        mAtlasMap.put(294, new AtlasData(
                "ic_settings_size_photo",
                new Rect(902, 3403, 992, 3477),
                true,
                new Rect(3, 11, 93, 85),
                new Point(96, 96),
                mSize
        ));
        mAtlasMap.put(295, new AtlasData(
                "ic_settings_size_slowmo",
                new Rect(858, 5003, 940, 5085),
                true,
                new Rect(7, 7, 89, 89),
                new Point(96, 96),
                mSize
        ));
        // A 91x74 region at (2,11), with 3 on the right and 11 at the bottom.
        mAtlasMap.put(296, new AtlasData(
                "ic_settings_size_video",
                new Rect(719, 4307, 810, 4381),
                true,
                new Rect(2, 11, 93, 85),
                new Point(96, 96),
                mSize
        ));
        mAtlasMap.put(297, new AtlasData(
                "ic_settings_sound",
                new Rect(918, 4052, 992, 4126),
                true,
                new Rect(11, 11, 85, 85),
                new Point(96, 96),
                mSize
        ));
        // A 66x82 region at (15,7), centred with 15 on each side and 7 above and below.
        mAtlasMap.put(298, new AtlasData(
                "ic_settings_storage",
                new Rect(926, 2025, 992, 2107),
                true,
                new Rect(15, 7, 81, 89),
                new Point(96, 96),
                mSize
        ));
        // A 34x34 region at (15,15), centred in a 64x64 frame.
        mAtlasMap.put(299, new AtlasData(
                "ic_settings_tag_new_dot",
                new Rect(945, 5090, 979, 5124),
                true,
                new Rect(15, 15, 49, 49),
                new Point(64, 64),
                mSize
        ));
        // A 63x74 region at (18,11), with 15 on the right and 11 at the bottom.
        mAtlasMap.put(300, new AtlasData(
                "ic_settings_tap_anywhere",
                new Rect(929, 1546, 992, 1620),
                true,
                new Rect(18, 11, 81, 85),
                new Point(96, 96),
                mSize
        ));
        // A 60x92 region at (25,1), with 11 on the right and 3 at the bottom.
        mAtlasMap.put(301, new AtlasData(
                "ic_settings_twist",
                new Rect(295, 824, 355, 916),
                true,
                new Rect(25, 1, 85, 93),
                new Point(96, 96),
                mSize
        ));
        mAtlasMap.put(302, new AtlasData(
                "ic_settings_watermark",
                new Rect(762, 2151, 844, 2233),
                true,
                new Rect(7, 7, 89, 89),
                new Point(96, 96),
                mSize
        ));
        // The same 72x72 region at (11,11) in 96x96 as key 272, at a different atlas spot.
        mAtlasMap.put(303, new AtlasData(
                "ic_settings_zoom_digital",
                new Rect(553, 5480, 625, 5552),
                true,
                new Rect(11, 11, 83, 83),
                new Point(96, 96),
                mSize
        ));
        // A 74x82 region at (11,7), centred.
        mAtlasMap.put(304, new AtlasData(
                "ic_share",
                new Rect(918, 2294, 992, 2376),
                true,
                new Rect(11, 7, 85, 89),
                new Point(96, 96),
                mSize
        ));
        // A 92x90 region at (2,3), with 2 on the right and 3 at the bottom.
        mAtlasMap.put(305, new AtlasData(
                "ic_shutter_sound",
                new Rect(802, 742, 894, 832),
                true,
                new Rect(2, 3, 94, 93),
                new Point(96, 96),
                mSize
        ));
        // A 117x116 region at (6,9) in 128x128, with 5 on the right and 3 at the bottom.
        mAtlasMap.put(306, new AtlasData(
                "ic_side_bar_exp",
                new Rect(480, 1912, 597, 2028),
                true,
                new Rect(6, 9, 123, 125),
                new Point(128, 128),
                mSize
        ));
        // A 105x78 region at (11,28), with 12 on the right and 22 at the bottom.
        mAtlasMap.put(307, new AtlasData(
                "ic_side_bar_iso",
                new Rect(542, 3807, 647, 3885),
                true,
                new Rect(11, 28, 116, 106),
                new Point(128, 128),
                mSize
        ));
        // A 105x106 region at (11,14), with 12 on the right and 8 at the bottom.
        mAtlasMap.put(308, new AtlasData(
                "ic_side_bar_mf",
                new Rect(456, 2441, 561, 2547),
                true,
                new Rect(11, 14, 116, 120),
                new Point(128, 128),
                mSize
        ));
        mAtlasMap.put(309, new AtlasData(
                "ic_side_bar_shutter",
                new Rect(515, 2653, 620, 2759),
                true,
                new Rect(12, 14, 117, 120),
                new Point(128, 128),
                mSize
        ));
        // A 104x78 region at (12,28), with 12 on the right and 22 at the bottom.
        mAtlasMap.put(310, new AtlasData(
                "ic_side_bar_wb",
                new Rect(396, 4324, 500, 4402),
                true,
                new Rect(12, 28, 116, 106),
                new Point(128, 128),
                mSize
        ));
        // A 112x149 region at (58,40) in 228x228, with 58 on the right and 39 at the bottom.
        mAtlasMap.put(311, new AtlasData(
                "ic_sports_normal_57dp",
                new Rect(413, 2970, 525, 3119),
                true,
                new Rect(58, 40, 170, 189),
                new Point(228, 228),
                mSize
        ));
        // A 159x211 region at (24,11), with 45 on the right and 6 at the bottom.
        mAtlasMap.put(312, new AtlasData(
                "ic_sports_selected_57dp",
                new Rect(819, 439, 978, 650),
                true,
                new Rect(24, 11, 183, 222),
                new Point(228, 228),
                mSize
        ));
        // A 72x88 region at (12,4), centred in 96x96.
        mAtlasMap.put(313, new AtlasData(
                "ic_storage",
                new Rect(821, 3035, 893, 3123),
                true,
                new Rect(12, 4, 84, 92),
                new Point(96, 96),
                mSize
        ));
        // A 62x62 region at (5,5), centred in a 72x72 frame. Keys 315 to 317 share the 72x72 frame
        // with their own offsets.
        mAtlasMap.put(314, new AtlasData(
                "ic_suggestion_lens",
                new Rect(929, 1696, 991, 1758),
                true,
                new Rect(5, 5, 67, 67),
                new Point(72, 72),
                mSize
        ));
        // A 52x62 region at (7,5), with 13 on the right and 5 at the bottom.
        mAtlasMap.put(315, new AtlasData(
                "ic_suggestion_lowlight",
                new Rect(940, 3641, 992, 3703),
                true,
                new Rect(7, 5, 59, 67),
                new Point(72, 72),
                mSize
        ));
        // A 68x68 region at (2,2), centred with 2 on each side.
        mAtlasMap.put(316, new AtlasData(
                "ic_suggestion_macro",
                new Rect(597, 2764, 665, 2832),
                true,
                new Rect(2, 2, 70, 70),
                new Point(72, 72),
                mSize
        ));
        // A 56x56 region at (8,8), centred with 8 on each side.
        mAtlasMap.put(317, new AtlasData(
                "ic_suggestion_portrait",
                new Rect(936, 1848, 992, 1904),
                true,
                new Rect(8, 8, 64, 64),
                new Point(72, 72),
                mSize
        ));
        // An 83x94 region at (22,15), with 23 on the right and 19 at the bottom. Key 320 matches
        // it, while keys 319 and 321 are 74x86 at (27,19).
        mAtlasMap.put(318, new AtlasData(
                "ic_timer_3s",
                new Rect(742, 3447, 825, 3541),
                true,
                new Rect(22, 15, 105, 109),
                new Point(128, 128),
                mSize
        ));
        mAtlasMap.put(319, new AtlasData(
                "ic_timer_3s_selected",
                new Rect(918, 2203, 992, 2289),
                true,
                new Rect(27, 19, 101, 105),
                new Point(128, 128),
                mSize
        ));
        mAtlasMap.put(320, new AtlasData(
                "ic_timer_10s",
                new Rect(662, 3558, 745, 3652),
                true,
                new Rect(22, 15, 105, 109),
                new Point(128, 128),
                mSize
        ));
        mAtlasMap.put(321, new AtlasData(
                "ic_timer_10s_selected",
                new Rect(918, 2112, 992, 2198),
                true,
                new Rect(27, 19, 101, 105),
                new Point(128, 128),
                mSize
        ));
        // An 87x98 region at (18,15), with 23 on the right and 15 at the bottom. Key 323 is 79x90
        // at (22,19).
        mAtlasMap.put(322, new AtlasData(
                "ic_timer_off",
                new Rect(729, 3043, 816, 3141),
                true,
                new Rect(18, 15, 105, 113),
                new Point(128, 128),
                mSize
        ));
        mAtlasMap.put(323, new AtlasData(
                "ic_timer_off_selected",
                new Rect(808, 2940, 887, 3030),
                true,
                new Rect(22, 19, 101, 109),
                new Point(128, 128),
                mSize
        ));
        // A 99x98 region at (14,15), with 15 on the right and 15 at the bottom. Key 328 matches
        // it.
        mAtlasMap.put(324, new AtlasData(
                "ic_topbar_active_auto",
                new Rect(704, 2940, 803, 3038),
                true,
                new Rect(14, 15, 113, 113),
                new Point(128, 128),
                mSize
        ));
        mAtlasMap.put(325, new AtlasData(
                "ic_topbar_active_auto_selected",
                new Rect(830, 1938, 921, 2028),
                true,
                new Rect(18, 19, 109, 109),
                new Point(128, 128),
                mSize
        ));
        // A 98x99 region at (15,15), with 15 on the right and 14 at the bottom.
        mAtlasMap.put(326, new AtlasData(
                "ic_topbar_active_off",
                new Rect(443, 4672, 541, 4771),
                true,
                new Rect(15, 15, 113, 114),
                new Point(128, 128),
                mSize
        ));
        mAtlasMap.put(327, new AtlasData(
                "ic_topbar_active_off_selected",
                new Rect(522, 2292, 613, 2382),
                true,
                new Rect(19, 19, 110, 109),
                new Point(128, 128),
                mSize
        ));
        mAtlasMap.put(328, new AtlasData(
                "ic_topbar_active_on",
                new Rect(625, 3043, 724, 3141),
                true,
                new Rect(14, 15, 113, 113),
                new Point(128, 128),
                mSize
        ));
        mAtlasMap.put(329, new AtlasData(
                "ic_topbar_active_on_selected",
                new Rect(566, 2387, 657, 2477),
                true,
                new Rect(18, 19, 109, 109),
                new Point(128, 128),
                mSize
        ));
        // A 90x82 region at (19,19), with 19 on the right and 27 at the bottom. Key 332 matches
        // it.
        mAtlasMap.put(330, new AtlasData(
                "ic_topbar_auto",
                new Rect(902, 3229, 992, 3311),
                true,
                new Rect(19, 19, 109, 101),
                new Point(128, 128),
                mSize
        ));
        mAtlasMap.put(331, new AtlasData(
                "ic_topbar_auto_selected",
                new Rect(479, 5396, 561, 5470),
                true,
                new Rect(23, 23, 105, 97),
                new Point(128, 128),
                mSize
        ));
        mAtlasMap.put(332, new AtlasData(
                "ic_topbar_manual",
                new Rect(902, 3316, 992, 3398),
                true,
                new Rect(19, 19, 109, 101),
                new Point(128, 128),
                mSize
        ));
        mAtlasMap.put(333, new AtlasData(
                "ic_topbar_manual_selected",
                new Rect(391, 5394, 474, 5468),
                true,
                new Rect(22, 23, 105, 97),
                new Point(128, 128),
                mSize
        ));
        // A 42x90 region at (43,19), centred with 43 on each side and 19 above and below.
        mAtlasMap.put(334, new AtlasData(
                "ic_video_standard",
                new Rect(613, 4534, 655, 4624),
                true,
                new Rect(43, 19, 85, 109),
                new Point(128, 128),
                mSize
        ));
        // A 35x82 region at (46,23), with 47 on the right and 23 at the bottom.
        mAtlasMap.put(335, new AtlasData(
                "ic_video_standard_tap",
                new Rect(875, 1288, 910, 1370),
                true,
                new Rect(46, 23, 81, 105),
                new Point(128, 128),
                mSize
        ));
        mAtlasMap.put(336, new AtlasData(
                "ic_video_stop_xs",
                new Rect(813, 2387, 896, 2469),
                true,
                new Rect(6, 7, 89, 89),
                new Point(96, 96),
                mSize
        ));
        // A 67x98 region at (31,15) in a frame 129 wide and 128 tall, with 31 on the right and 15
        // at the bottom. Key 338 also uses the 129-wide frame.
        mAtlasMap.put(337, new AtlasData(
                "ic_view_full",
                new Rect(662, 3352, 729, 3450),
                true,
                new Rect(31, 15, 98, 113),
                new Point(129, 128),
                mSize
        ));
        mAtlasMap.put(338, new AtlasData(
                "ic_view_full_tap",
                new Rect(829, 3128, 888, 3218),
                true,
                new Rect(35, 19, 94, 109),
                new Point(129, 128),
                mSize
        ));
        // A 75x98 region at (26,15) in 128x128, with 27 on the right and 15 at the bottom.
        mAtlasMap.put(339, new AtlasData(
                "ic_view_wide",
                new Rect(662, 3455, 737, 3553),
                true,
                new Rect(26, 15, 101, 113),
                new Point(128, 128),
                mSize
        ));
        mAtlasMap.put(340, new AtlasData(
                "ic_view_wide_tap",
                new Rect(856, 1762, 923, 1853),
                true,
                new Rect(30, 18, 97, 109),
                new Point(128, 128),
                mSize
        ));
        // A 74x29 region at (8,0) in a 91x29 frame, spanning the full height with 9 spare on the
        // right.
        mAtlasMap.put(341, new AtlasData(
                "ic_wb_auto",
                new Rect(889, 5154, 963, 5183),
                true,
                new Rect(8, 0, 82, 29),
                new Point(91, 29),
                mSize
        ));
        // A 40x30 region at (0,5) in 40x40, spanning the full width with 5 spare at the bottom.
        mAtlasMap.put(342, new AtlasData(
                "ic_wb_cloud",
                new Rect(945, 5055, 985, 5085),
                true,
                new Rect(0, 5, 40, 35),
                new Point(40, 40),
                mSize
        ));
        // A 40x39 region at (0,1) in 40x40, with its only margin a single row at the top.
        mAtlasMap.put(343, new AtlasData(
                "ic_wb_filament_lamp",
                new Rect(945, 5011, 985, 5050),
                true,
                new Rect(0, 1, 40, 40),
                new Point(40, 40),
                mSize
        ));
        // A 32x40 region at (4,0), spanning the full height with 4 on each side.
        mAtlasMap.put(344, new AtlasData(
                "ic_wb_fluorescent",
                new Rect(522, 2387, 554, 2427),
                true,
                new Rect(4, 0, 36, 40),
                new Point(40, 40),
                mSize
        ));
        // Among keys 341 to 345, the only entry with the flag false: its 40x40 region fills its
        // 40x40 frame.
        mAtlasMap.put(345, new AtlasData(
                "ic_wb_sun",
                new Rect(873, 2312, 913, 2352),
                false,
                new Rect(0, 0, 40, 40),
                new Point(40, 40),
                mSize
        ));
        mAtlasMap.put(346, new AtlasData(
                "ic_wifi",
                new Rect(566, 2482, 657, 2547),
                true,
                new Rect(3, 16, 94, 81),
                new Point(96, 96),
                mSize
        ));
        // A 106x177 region at (48,32) in a 207x243 frame, with 53 on the right and 34 at the
        // bottom.
        mAtlasMap.put(347, new AtlasData(
                "ic_ws_center",
                new Rect(512, 1122, 618, 1299),
                true,
                new Rect(48, 32, 154, 209),
                new Point(207, 243),
                mSize
        ));
        // A 177x106 region at (30,48) in a 243x208 frame, key 347's width and height swapped; this
        // frame's 208 is one more than key 347's 207. Key 349 matches it.
        mAtlasMap.put(348, new AtlasData(
                "ic_ws_center_90",
                new Rect(247, 5088, 424, 5194),
                true,
                new Rect(30, 48, 207, 154),
                new Point(243, 208),
                mSize
        ));
        mAtlasMap.put(349, new AtlasData(
                "ic_ws_center_270",
                new Rect(295, 2197, 472, 2303),
                true,
                new Rect(30, 48, 207, 154),
                new Point(243, 208),
                mSize
        ));
        // A 99x194 region at (51,10) in 207x243, with 57 on the right and 39 at the bottom.
        mAtlasMap.put(350, new AtlasData(
                "ic_ws_down",
                new Rect(143, 4777, 242, 4971),
                true,
                new Rect(51, 10, 150, 204),
                new Point(207, 243),
                mSize
        ));
        // A 176x146 region at (34,28) in 243x207, with 33 on the right and 33 at the bottom. Key
        // 352 is the same 176x146 but at (30,26) in a 243x205 frame.
        mAtlasMap.put(351, new AtlasData(
                "ic_ws_down_90",
                new Rect(608, 880, 784, 1026),
                true,
                new Rect(34, 28, 210, 174),
                new Point(243, 207),
                mSize
        ));
        mAtlasMap.put(352, new AtlasData(
                "ic_ws_down_270",
                new Rect(295, 2046, 471, 2192),
                true,
                new Rect(30, 26, 206, 172),
                new Point(243, 205),
                mSize
        ));
        // A 146x176 region at (53,37) in 207x243, with 8 on the right and 30 at the bottom.
        mAtlasMap.put(353, new AtlasData(
                "ic_ws_left",
                new Rect(291, 2308, 437, 2484),
                true,
                new Rect(53, 37, 199, 213),
                new Point(207, 243),
                mSize
        ));
        // A 194x99 region at (24,49) in 243x207. Key 355 is also 194x99 but at (41,51) in a
        // 243x205 frame.
        mAtlasMap.put(354, new AtlasData(
                "ic_ws_left_90",
                new Rect(247, 4776, 441, 4875),
                true,
                new Rect(24, 49, 218, 148),
                new Point(243, 207),
                mSize
        ));
        mAtlasMap.put(355, new AtlasData(
                "ic_ws_left_270",
                new Rect(244, 4672, 438, 4771),
                true,
                new Rect(41, 51, 235, 150),
                new Point(243, 205),
                mSize
        ));
        // A 146x176 region at (2,37) in 207x243, with 59 on the right and 30 at the bottom.
        mAtlasMap.put(356, new AtlasData(
                "ic_ws_right",
                new Rect(623, 1031, 769, 1207),
                true,
                new Rect(2, 37, 148, 213),
                new Point(207, 243),
                mSize
        ));
        // A 194x99 region at (24,54) in 243x207, with 25 on the right and 54 at the bottom.
        mAtlasMap.put(357, new AtlasData(
                "ic_ws_right_90",
                new Rect(247, 4984, 441, 5083),
                true,
                new Rect(24, 54, 218, 153),
                new Point(243, 207),
                mSize
        ));
        // A 194x99 region at (12,47) in a 243x205 frame, with 37 on the right and 59 at the
        // bottom.
        mAtlasMap.put(358, new AtlasData(
                "ic_ws_right_270",
                new Rect(247, 4880, 441, 4979),
                true,
                new Rect(12, 47, 206, 146),
                new Point(243, 205),
                mSize
        ));
        // A 99x194 region at (51,47), with 57 on the right and only 2 at the bottom.
        mAtlasMap.put(359, new AtlasData(
                "ic_ws_up",
                new Rect(504, 923, 603, 1117),
                true,
                new Rect(51, 47, 150, 241),
                new Point(207, 243),
                mSize
        ));
        // A 176x146 region at (33,28) in 243x207. Key 361 is 176x146 at (34,26) in 243x205.
        mAtlasMap.put(360, new AtlasData(
                "ic_ws_up_90",
                new Rect(247, 2805, 423, 2951),
                true,
                new Rect(33, 28, 209, 174),
                new Point(243, 207),
                mSize
        ));
        mAtlasMap.put(361, new AtlasData(
                "ic_ws_up_270",
                new Rect(247, 2654, 423, 2800),
                true,
                new Rect(34, 26, 210, 172),
                new Point(243, 205),
                mSize
        ));
        // A 48x16 region at (32,48), centred in 112x112. Key 363 is 48x48 at (32,32), also
        // centred.
        mAtlasMap.put(362, new AtlasData(
                "ic_zoom_minus",
                new Rect(465, 442, 513, 458),
                true,
                new Rect(32, 48, 80, 64),
                new Point(112, 112),
                mSize
        ));
        mAtlasMap.put(363, new AtlasData(
                "ic_zoom_plus",
                new Rect(667, 2239, 715, 2287),
                true,
                new Rect(32, 32, 80, 80),
                new Point(112, 112),
                mSize
        ));
        // A 160x160 region filling its frame, last of the x=247 column that starts with key 7.
        mAtlasMap.put(364, new AtlasData(
                "img_gallery_empty",
                new Rect(247, 3781, 407, 3941),
                false,
                new Rect(0, 0, 160, 160),
                new Point(160, 160),
                mSize
        ));
        // Keys 365 to 370 share a 60x60 frame; here the region is 50x45 at (5,6).
        mAtlasMap.put(365, new AtlasData(
                "ind_scene_auto",
                new Rect(863, 2175, 913, 2220),
                true,
                new Rect(5, 6, 55, 51),
                new Point(60, 60),
                mSize
        ));
        // A 56x56 region at (2,2), centred in its 60x60 frame.
        mAtlasMap.put(366, new AtlasData(
                "ind_scene_backlight",
                new Rect(769, 2045, 825, 2101),
                true,
                new Rect(2, 2, 58, 58),
                new Point(60, 60),
                mSize
        ));
        mAtlasMap.put(367, new AtlasData(
                "ind_scene_day_landscape",
                new Rect(826, 5154, 884, 5204),
                true,
                new Rect(2, 3, 60, 53),
                new Point(60, 60),
                mSize
        ));
        mAtlasMap.put(368, new AtlasData(
                "ind_scene_night_landscape",
                new Rect(295, 5588, 353, 5634),
                true,
                new Rect(2, 7, 60, 53),
                new Point(60, 60),
                mSize
        ));
        mAtlasMap.put(369, new AtlasData(
                "ind_scene_night_portrait",
                new Rect(758, 235, 814, 290),
                true,
                new Rect(2, 3, 58, 58),
                new Point(60, 60),
                mSize
        ));
        mAtlasMap.put(370, new AtlasData(
                "ind_scene_sport_mode",
                new Rect(945, 4949, 989, 5006),
                true,
                new Rect(5, 2, 49, 59),
                new Point(60, 60),
                mSize
        ));
        // A 228x228 region at (758,2) filling its frame. Key 372 is the same size at (2,5113).
        mAtlasMap.put(371, new AtlasData(
                "pic_bw_jpeg_57dp",
                new Rect(758, 2, 986, 230),
                false,
                new Rect(0, 0, 228, 228),
                new Point(228, 228),
                mSize
        ));
        mAtlasMap.put(372, new AtlasData(
                "pic_color_jpeg_57dp",
                new Rect(2, 5113, 230, 5341),
                false,
                new Rect(0, 0, 228, 228),
                new Point(228, 228),
                mSize
        ));
        // A 284x284 region at (2,2289) filling its frame.
        mAtlasMap.put(373, new AtlasData(
                "placeholder_empty",
                new Rect(2, 2289, 286, 2573),
                false,
                new Rect(0, 0, 284, 284),
                new Point(284, 284),
                mSize
        ));
        // A 173x199 region filling its frame, a non-square entry with the flag false.
        mAtlasMap.put(374, new AtlasData(
                "placeholder_locked",
                new Rect(819, 235, 992, 434),
                false,
                new Rect(0, 0, 173, 199),
                new Point(173, 199),
                mSize
        ));
        // A 354x354 region at (91,91) in a 536x536 frame, the largest frame in this table, with 91
        // pixels spare on every side.
        mAtlasMap.put(375, new AtlasData(
                "rec_overlay",
                new Rect(2, 465, 356, 819),
                true,
                new Rect(91, 91, 445, 445),
                new Point(536, 536),
                mSize
        ));
        // A 280x142 region at (84,171) in a 448x448 frame, with 84 on the right and 135 at the
        // bottom.
        mAtlasMap.put(376, new AtlasData(
                "rotate_360_arrows",
                new Rect(465, 295, 745, 437),
                true,
                new Rect(84, 171, 364, 313),
                new Point(448, 448),
                mSize
        ));
        // A 136x331 region at (156,62) in a frame 448 wide and 449 tall, with 156 on the right and
        // 56 at the bottom.
        mAtlasMap.put(377, new AtlasData(
                "rotate_360_device",
                new Rect(2, 4777, 138, 5108),
                true,
                new Rect(156, 62, 292, 393),
                new Point(448, 449),
                mSize
        ));
        // A 47x76 region filling its frame with the flag false.
        mAtlasMap.put(378, new AtlasData(
                "rt_arrow_yellow",
                new Rect(942, 4742, 989, 4818),
                false,
                new Rect(0, 0, 47, 76),
                new Point(47, 76),
                mSize
        ));
        // A 151x93 region at (32,51) in a 224x192 frame, with 41 on the right and 48 at the
        // bottom. Keys 380 to 382 share this frame, but each has its own size and offset.
        mAtlasMap.put(379, new AtlasData(
                "switch_off",
                new Rect(235, 5298, 386, 5391),
                true,
                new Rect(32, 51, 183, 144),
                new Point(224, 192),
                mSize
        ));
        // A 150x91 region at (33,52), with 41 on the right and 49 at the bottom.
        mAtlasMap.put(380, new AtlasData(
                "switch_off_disabled",
                new Rect(231, 5396, 381, 5487),
                true,
                new Rect(33, 52, 183, 143),
                new Point(224, 192),
                mSize
        ));
        // A 155x94 region at (35,52), with 34 on the right and 46 at the bottom.
        mAtlasMap.put(381, new AtlasData(
                "switch_on",
                new Rect(235, 5199, 390, 5293),
                true,
                new Rect(35, 52, 190, 146),
                new Point(224, 192),
                mSize
        ));
        // A 150x91 region at (41,52), with 33 on the right and 49 at the bottom.
        mAtlasMap.put(382, new AtlasData(
                "switch_on_disabled",
                new Rect(231, 5492, 381, 5583),
                true,
                new Rect(41, 52, 191, 143),
                new Point(224, 192),
                mSize
        ));
        // A 64x80 region at (16,11) in 96x96, with 16 on the right and 5 at the bottom. Key 385 is
        // 64x81 at (16,10).
        mAtlasMap.put(383, new AtlasData(
                "vf_minimap",
                new Rect(928, 1763, 992, 1843),
                true,
                new Rect(16, 11, 80, 91),
                new Point(96, 96),
                mSize
        ));
        // An 89x88 region at (3,7), with 4 on the right and 1 at the bottom.
        mAtlasMap.put(384, new AtlasData(
                "vf_spherical",
                new Rect(476, 2104, 565, 2192),
                true,
                new Rect(3, 7, 92, 95),
                new Point(96, 96),
                mSize
        ));
        // Last entry, key 385. The constructor adds nothing after this put.
        mAtlasMap.put(385, new AtlasData(
                "vf_split_screen",
                new Rect(928, 1460, 992, 1541),
                true,
                new Rect(16, 10, 80, 91),
                new Point(96, 96),
                mSize
        ));
    }
}
