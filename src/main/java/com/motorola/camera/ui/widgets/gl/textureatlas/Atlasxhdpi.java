/*
 * Builds a fixed table that maps integer keys 1 to 385 to AtlasData entries, each naming one image
 * packed into a single 512x3018 texture. The constructor first stores that size in the inherited
 * mSize field, then passes the same Point to every AtlasData it puts into the inherited mAtlasMap.
 * Each entry carries a source Rect in texture pixels (left, top, right, bottom), a boolean, a
 * second Rect and a Point. In the entries traced below, the second Rect has the same width and
 * height as the source Rect and sits inside a box the size of the Point. Keys rise by one per put
 * with none reused.
 */
package com.motorola.camera.ui.widgets.gl.textureatlas;

import android.graphics.Point;
import android.graphics.Rect;

/**
 * Camera textures atlas.
 *
 * mSize, total texture data 512x3018
 */
public class Atlasxhdpi extends AtlasMap {

    /**
     * Package-private, so only code in this package can create the table. All work happens here:
     * once it returns, mAtlasMap holds 385 entries keyed 1 through 385, and nothing else in this
     * class changes them. Adding an image means appending a put with key 386 and new coordinates,
     * because reusing a key would pass that key to put a second time.
     */
    Atlasxhdpi() {
        // This assignment must stay ahead of every put below, because each AtlasData receives
        // this.mSize as its last argument. If it were moved after them, the entries would get
        // whatever the field held before. The far edges used below reach x 510 and y 3016, two
        // pixels short of 512 and 3018, and the top-left entry, key 42, starts at (2,2).
        this.mSize = new Point(512, 3018);

        // Keys here start at 1 and rise by one per put, so the Nth put uses key N and the last
        // uses 385. This first source spans x 151 to 248 and y 1143 to 1171, which is 97x28. That
        // equals the Point, the second Rect starts at the origin, and the flag is false.
        this.mAtlasMap.put(1,
                new AtlasData("amz_prime", new Rect(151, 1143, 248, 1171), false, new Rect(0, 0, 97, 28), new Point(97, 28), this.mSize));
        // Keys 2, 3 and 4 share the column x 434 to 460 and each measures 26x24. They sit at y
        // 2529, 2595 and 2624, so they differ only in vertical position. Each has a false flag and
        // a second Rect that fills its 26x24 Point.
        this.mAtlasMap.put(2,
                new AtlasData("amz_star_empty", new Rect(434, 2529, 460, 2553), false, new Rect(0, 0, 26, 24), new Point(26, 24), this.mSize));
        this.mAtlasMap.put(3,
                new AtlasData("amz_star_full", new Rect(434, 2595, 460, 2619), false, new Rect(0, 0, 26, 24), new Point(26, 24), this.mSize));
        this.mAtlasMap.put(4,
                new AtlasData("amz_star_half", new Rect(434, 2624, 460, 2648), false, new Rect(0, 0, 26, 24), new Point(26, 24), this.mSize));
        // Keys 5, 6, 7, 8, 12 and 13 stack in one column at x 127 to 207, each 80x80. Their tops
        // fall at 1704, 1789, 1874, 1959, 2044 and 2129, a step of 85: the 80-pixel height plus a
        // 5-pixel gap. For example, 1784 + 5 = 1789.
        this.mAtlasMap.put(5,
                new AtlasData("btn_bg_option", new Rect(127, 1704, 207, 1784), false, new Rect(0, 0, 80, 80), new Point(80, 80), this.mSize));
        this.mAtlasMap.put(6,
                new AtlasData("btn_bg_option_selected", new Rect(127, 1789, 207, 1869), false, new Rect(0, 0, 80, 80), new Point(80, 80), this.mSize));
        this.mAtlasMap.put(7,
                new AtlasData("btn_bg_solid", new Rect(127, 1874, 207, 1954), false, new Rect(0, 0, 80, 80), new Point(80, 80), this.mSize));
        this.mAtlasMap.put(8,
                new AtlasData("btn_bg_solid_highlight", new Rect(127, 1959, 207, 2039), false, new Rect(0, 0, 80, 80), new Point(80, 80), this.mSize));
        // Keys 9, 10 and 11 are 64x64 squares with false flags, so the second Rect (0,0,64,64)
        // equals the Point. Key 9 sits at x 183 to 247, while keys 10 and 11 share x 212 to 276
        // and sit 69 apart vertically (2054 to 2123), which is 64 plus a 5-pixel gap.
        this.mAtlasMap.put(9,
                new AtlasData("btn_bg_square", new Rect(183, 1448, 247, 1512), false, new Rect(0, 0, 64, 64), new Point(64, 64), this.mSize));
        this.mAtlasMap.put(10,
                new AtlasData("btn_bg_square_selected", new Rect(212, 2054, 276, 2118), false, new Rect(0, 0, 64, 64), new Point(64, 64), this.mSize));
        this.mAtlasMap.put(11,
                new AtlasData("btn_bg_square_tap", new Rect(212, 2123, 276, 2187), false, new Rect(0, 0, 64, 64), new Point(64, 64), this.mSize));
        this.mAtlasMap.put(12,
                new AtlasData("btn_bg_standard", new Rect(127, 2044, 207, 2124), false, new Rect(0, 0, 80, 80), new Point(80, 80), this.mSize));
        this.mAtlasMap.put(13,
                new AtlasData("btn_bg_tap", new Rect(127, 2129, 207, 2209), false, new Rect(0, 0, 80, 80), new Point(80, 80), this.mSize));
        // First entry with a true flag. The source is 34x34 (476 to 510 by 1403 to 1437), and the
        // second Rect (15,15,49,49) is also 34x34 inside a 64x64 Point. That leaves 15 pixels on
        // the left and top, and 64 - 49 = 15 on the right and bottom, so the image sits centred.
        this.mAtlasMap.put(14,
                new AtlasData("btn_cancel", new Rect(476, 1403, 510, 1437), true, new Rect(15, 15, 49, 49), new Point(64, 64), this.mSize));
        // A 144x144 square at x 236 to 380 near the top of the texture. Key 16 beside it is a
        // 120x120 square at x 385 to 505. Both have false flags and second Rects that fill their
        // Points, so none of their box is empty margin.
        this.mAtlasMap.put(15,
                new AtlasData("btn_capture_photo", new Rect(236, 2, 380, 146), false, new Rect(0, 0, 144, 144), new Point(144, 144), this.mSize));
        this.mAtlasMap.put(16,
                new AtlasData("btn_capture_photo_small", new Rect(385, 2, 505, 122), false, new Rect(0, 0, 120, 120), new Point(120, 120), this.mSize));
        // Keys 17, 19, 20, 22 and 25 form a 144x144 column at x 2 to 146, with tops at 419, 568,
        // 717, 866 and 1015. The step is 149, which is 144 plus a 5-pixel gap. For instance, key
        // 19 ends at 712 and key 20 begins at 717.
        this.mAtlasMap.put(17,
                new AtlasData("btn_capture_photo_tap", new Rect(2, 419, 146, 563), false, new Rect(0, 0, 144, 144), new Point(144, 144), this.mSize));
        // The 120x120 entries 18, 21, 23, 24, 26, 38, 39 and 43 share the column x 2 to 122, with
        // tops at 1311, 1436, 1561, 1686, 1811, 1936, 2061 and 2186. The step is 125: the
        // 120-pixel height plus 5. Key 43 ends at 2305 because its source is one pixel shorter.
        this.mAtlasMap.put(18,
                new AtlasData("btn_capture_photo_tap_small", new Rect(2, 1311, 122, 1431), false, new Rect(0, 0, 120, 120), new Point(120, 120), this.mSize));
        this.mAtlasMap.put(19,
                new AtlasData("btn_capture_video", new Rect(2, 568, 146, 712), false, new Rect(0, 0, 144, 144), new Point(144, 144), this.mSize));
        this.mAtlasMap.put(20,
                new AtlasData("btn_capture_video_hold", new Rect(2, 717, 146, 861), false, new Rect(0, 0, 144, 144), new Point(144, 144), this.mSize));
        this.mAtlasMap.put(21,
                new AtlasData("btn_capture_video_hold_small", new Rect(2, 1436, 122, 1556), false, new Rect(0, 0, 120, 120), new Point(120, 120), this.mSize));
        this.mAtlasMap.put(22,
                new AtlasData("btn_capture_video_hold_stop", new Rect(2, 866, 146, 1010), false, new Rect(0, 0, 144, 144), new Point(144, 144), this.mSize));
        this.mAtlasMap.put(23,
                new AtlasData("btn_capture_video_hold_stop_small", new Rect(2, 1561, 122, 1681), false, new Rect(0, 0, 120, 120), new Point(120, 120), this.mSize));
        this.mAtlasMap.put(24,
                new AtlasData("btn_capture_video_small", new Rect(2, 1686, 122, 1806), false, new Rect(0, 0, 120, 120), new Point(120, 120), this.mSize));
        this.mAtlasMap.put(25,
                new AtlasData("btn_capture_video_stop", new Rect(2, 1015, 146, 1159), false, new Rect(0, 0, 144, 144), new Point(144, 144), this.mSize));
        this.mAtlasMap.put(26,
                new AtlasData("btn_capture_video_stop_small", new Rect(2, 1811, 122, 1931), false, new Rect(0, 0, 120, 120), new Point(120, 120), this.mSize));
        // Keys 27 and 28 share a 15x34 size with false flags, at different places in the texture:
        // x 404 to 419 and x 465 to 480. Their second Rects fill the Point, so the full box comes
        // from the texture with no margin.
        this.mAtlasMap.put(27,
                new AtlasData("btn_cling_normal.9", new Rect(404, 1230, 419, 1264), false, new Rect(0, 0, 15, 34), new Point(15, 34), this.mSize));
        this.mAtlasMap.put(28,
                new AtlasData("btn_cling_pressed.9", new Rect(465, 2932, 480, 2966), false, new Rect(0, 0, 15, 34), new Point(15, 34), this.mSize));
        // This source runs from y 2720 to 2833, which is 113 high, so the Point is 112x113. Key 30
        // right below it is 112x112. Their boxes therefore differ by one row even though both have
        // the same width and false flags.
        this.mAtlasMap.put(29,
                new AtlasData("btn_focus_ring_select", new Rect(2, 2720, 114, 2833), false, new Rect(0, 0, 112, 113), new Point(112, 113), this.mSize));
        this.mAtlasMap.put(30,
                new AtlasData("btn_focus_ring_select_active", new Rect(2, 2838, 114, 2950), false, new Rect(0, 0, 112, 112), new Point(112, 112), this.mSize));
        // Keys 31 and 32 are 112x112 with false flags, stored apart at (75,2310) and (121,2482).
        // The ring pairs under keys 29 to 32 have second Rects anchored at 0,0, so each source
        // fills its Point.
        this.mAtlasMap.put(31,
                new AtlasData("btn_focus_ring_small", new Rect(75, 2310, 187, 2422), false, new Rect(0, 0, 112, 112), new Point(112, 112), this.mSize));
        this.mAtlasMap.put(32,
                new AtlasData("btn_focus_ring_small_active", new Rect(121, 2482, 233, 2594), false, new Rect(0, 0, 112, 112), new Point(112, 112), this.mSize));
        // Keys 33 and 34 reuse exactly the source Rects of keys 5 and 6: x 127 to 207 at y 1704
        // and y 1789. Two keys therefore resolve to the same texels. Changing the coordinates of
        // one pair does not update the other.
        this.mAtlasMap.put(33,
                new AtlasData("btn_portrait_bg_option", new Rect(127, 1704, 207, 1784), false, new Rect(0, 0, 80, 80), new Point(80, 80), this.mSize));
        this.mAtlasMap.put(34,
                new AtlasData("btn_portrati_bg_option_selected", new Rect(127, 1789, 207, 1869), false, new Rect(0, 0, 80, 80), new Point(80, 80), this.mSize));
        this.mAtlasMap.put(35,
                new AtlasData("btn_scene_adjust_off", new Rect(185, 348, 281, 444), false, new Rect(0, 0, 96, 96), new Point(96, 96), this.mSize));
        this.mAtlasMap.put(36,
                new AtlasData("btn_scene_adjust_on", new Rect(151, 546, 247, 642), false, new Rect(0, 0, 96, 96), new Point(96, 96), this.mSize));
        this.mAtlasMap.put(37,
                new AtlasData("btn_smart_camera", new Rect(127, 2214, 208, 2294), false, new Rect(0, 0, 81, 80), new Point(81, 80), this.mSize));
        this.mAtlasMap.put(38,
                new AtlasData("btn_textscan", new Rect(2, 1936, 122, 2056), false, new Rect(0, 0, 120, 120), new Point(120, 120), this.mSize));
        this.mAtlasMap.put(39,
                new AtlasData("btn_textscan_pressed", new Rect(2, 2061, 122, 2181), false, new Rect(0, 0, 120, 120), new Point(120, 120), this.mSize));
        // The source is 39x39 (263 to 302 by 520 to 559). The second Rect (4,4,43,43) places it in
        // a 48x48 Point with 4 pixels left and top, and 48 - 43 = 5 right and bottom, so the
        // margins are not symmetric.
        this.mAtlasMap.put(40,
                new AtlasData("dc_b_w_xxxhdpi", new Rect(263, 520, 302, 559), true, new Rect(4, 4, 43, 43), new Point(48, 48), this.mSize));
        // Here the source is 40x42 at (253,1143). The second Rect (4,3,44,45) gives margins of 4
        // on the left, 3 on top, 48 - 44 = 4 on the right and 48 - 45 = 3 at the bottom.
        this.mAtlasMap.put(41,
                new AtlasData("dc_depth_xxxhdpi", new Rect(253, 1143, 293, 1185), true, new Rect(4, 3, 44, 45), new Point(48, 48), this.mSize));
        // The largest square in the table, 229x229, sits at the texture's top-left from (2,2) to
        // (231,231). Its flag is false and the second Rect covers its whole 229x229 Point.
        this.mAtlasMap.put(42,
                new AtlasData("focus_10", new Rect(2, 2, 231, 231), false, new Rect(0, 0, 229, 229), new Point(229, 229), this.mSize));
        // The source is 120 wide but 2305 - 2186 = 119 high. The second Rect (0,1,120,120) shifts
        // it down one row inside a 120x120 Point, which is why the flag is true even though the
        // width fills the box.
        this.mAtlasMap.put(43,
                new AtlasData("hold_steady_ring", new Rect(2, 2186, 122, 2305), true, new Rect(0, 1, 120, 120), new Point(120, 120), this.mSize));
        // The source is 55x42 (370 to 425 by 823 to 865). In a 57x56 Point, the second Rect
        // (1,8,56,50) leaves 1 pixel left and right, 8 on top and 56 - 50 = 6 at the bottom. Key
        // 45 repeats these second-Rect and Point values at a different source.
        this.mAtlasMap.put(44,
                new AtlasData("ic_angle_normal", new Rect(370, 823, 425, 865), true, new Rect(1, 8, 56, 50), new Point(57, 56), this.mSize));
        this.mAtlasMap.put(45,
                new AtlasData("ic_angle_normal_selected", new Rect(364, 929, 419, 971), true, new Rect(1, 8, 56, 50), new Point(57, 56), this.mSize));
        // This tap variant uses a 56x56 Point, while keys 44 and 45 use 57x56. Its 40x22 source
        // sits at (8,17,48,39): 8 pixels each side horizontally, and 17 above and 56 - 39 = 17
        // below.
        this.mAtlasMap.put(46,
                new AtlasData("ic_angle_normal_tap", new Rect(339, 2809, 379, 2831), true, new Rect(8, 17, 48, 39), new Point(56, 56), this.mSize));
        this.mAtlasMap.put(47,
                new AtlasData("ic_angle_wide", new Rect(199, 2885, 253, 2920), true, new Rect(2, 13, 56, 48), new Point(57, 56), this.mSize));
        this.mAtlasMap.put(48,
                new AtlasData("ic_angle_wide_selected", new Rect(258, 2885, 312, 2920), true, new Rect(2, 13, 56, 48), new Point(57, 56), this.mSize));
        this.mAtlasMap.put(49,
                new AtlasData("ic_angle_wide_tap", new Rect(384, 2860, 423, 2876), true, new Rect(9, 22, 48, 38), new Point(56, 56), this.mSize));
        // Keys 50 to 53 show the pattern used by many pairs in a 64x64 box. The plain image is
        // larger, 44x45 at offset (10,11), and the _selected one is 40x41 at (12,13). It shrinks
        // by 2 pixels on each side and stays centred on nearly the same point.
        this.mAtlasMap.put(50,
                new AtlasData("ic_anti_shake_off", new Rect(293, 2024, 337, 2069), true, new Rect(10, 11, 54, 56), new Point(64, 64), this.mSize));
        this.mAtlasMap.put(51,
                new AtlasData("ic_anti_shake_off_selected", new Rect(374, 2886, 414, 2927), true, new Rect(12, 13, 52, 54), new Point(64, 64), this.mSize));
        this.mAtlasMap.put(52,
                new AtlasData("ic_anti_shake_on", new Rect(254, 1431, 304, 1473), true, new Rect(7, 11, 57, 53), new Point(64, 64), this.mSize));
        this.mAtlasMap.put(53,
                new AtlasData("ic_anti_shake_on_selected", new Rect(297, 2572, 343, 2610), true, new Rect(9, 13, 55, 51), new Point(64, 64), this.mSize));
        // The source is 34x34 in a 48x48 Point at (7,7,41,41), so the margin is 7 on every side:
        // 48 - 41 = 7.
        this.mAtlasMap.put(54,
                new AtlasData("ic_arrow_back", new Rect(476, 1442, 510, 1476), true, new Rect(7, 7, 41, 41), new Point(48, 48), this.mSize));
        this.mAtlasMap.put(55,
                new AtlasData("ic_arrow_filter", new Rect(424, 960, 460, 990), true, new Rect(6, 9, 42, 39), new Point(48, 48), this.mSize));
        // Both key 56 and key 57 use a 114x114 Point. The normal image is 65x59 at (25,28,90,87),
        // and the selected one is 92x83 at (11,13,103,96). The selected image covers much more of
        // the same box, so widgets that alternate these keys keep one outer size.
        this.mAtlasMap.put(56,
                new AtlasData("ic_auto_normal_57dp", new Rect(213, 2192, 278, 2251), true, new Rect(25, 28, 90, 87), new Point(114, 114), this.mSize));
        this.mAtlasMap.put(57,
                new AtlasData("ic_auto_selected_57dp", new Rect(151, 737, 243, 820), true, new Rect(11, 13, 103, 96), new Point(114, 114), this.mSize));
        // The 57dp scene pairs at keys 58-59, 83-84, 212-215 and 311-312 all use a 114x114 Point.
        // Here the normal image is 75x74 at (18,19,93,93), and key 59's selected image is 105x103
        // at (4,5,109,108), which leaves only 4 to 6 pixels of margin.
        this.mAtlasMap.put(58,
                new AtlasData("ic_backlight_portrait_normal_57dp", new Rect(119, 2848, 194, 2922), true, new Rect(18, 19, 93, 93), new Point(114, 114), this.mSize));
        this.mAtlasMap.put(59,
                new AtlasData("ic_backlight_portrait_selected_57dp", new Rect(121, 2599, 226, 2702), true, new Rect(4, 5, 109, 108), new Point(114, 114), this.mSize));
        this.mAtlasMap.put(60,
                new AtlasData("ic_barcode", new Rect(422, 1091, 462, 1121), true, new Rect(4, 9, 44, 39), new Point(48, 48), this.mSize));
        this.mAtlasMap.put(61,
                new AtlasData("ic_beautification_bar_manual", new Rect(337, 1092, 375, 1130), true, new Rect(10, 8, 48, 46), new Point(56, 56), this.mSize));
        this.mAtlasMap.put(62,
                new AtlasData("ic_beautification_bar_off", new Rect(421, 1895, 462, 1936), true, new Rect(7, 8, 48, 49), new Point(56, 56), this.mSize));
        // Keys 63 and 64 have identical second Rects (7,7,57,56) and Points, and differ only in
        // source position: (315,800) versus (258,1627). Key 65, the selected form, is 46x45 at
        // (9,9,55,54), 2 pixels inset on each side.
        this.mAtlasMap.put(63,
                new AtlasData("ic_beauty_auto", new Rect(315, 800, 365, 849), true, new Rect(7, 7, 57, 56), new Point(64, 64), this.mSize));
        this.mAtlasMap.put(64,
                new AtlasData("ic_beauty_auto_indication", new Rect(258, 1627, 308, 1676), true, new Rect(7, 7, 57, 56), new Point(64, 64), this.mSize));
        this.mAtlasMap.put(65,
                new AtlasData("ic_beauty_auto_selected", new Rect(333, 2836, 379, 2881), true, new Rect(9, 9, 55, 54), new Point(64, 64), this.mSize));
        this.mAtlasMap.put(66,
                new AtlasData("ic_beauty_manual", new Rect(234, 2427, 281, 2477), true, new Rect(9, 7, 56, 57), new Point(64, 64), this.mSize));
        this.mAtlasMap.put(67,
                new AtlasData("ic_beauty_manual_selected", new Rect(285, 2834, 328, 2880), true, new Rect(11, 9, 54, 55), new Point(64, 64), this.mSize));
        // The source is 50x50 in a 64x64 box at (7,7,57,57), giving 7 pixels on every side. Key
        // 69, its selected form, is 46x46 at (9,9,55,55), which again is 2 pixels further in on
        // each edge.
        this.mAtlasMap.put(68,
                new AtlasData("ic_beauty_off", new Rect(245, 1190, 295, 1240), true, new Rect(7, 7, 57, 57), new Point(64, 64), this.mSize));
        this.mAtlasMap.put(69,
                new AtlasData("ic_beauty_off_selected", new Rect(283, 2176, 329, 2222), true, new Rect(9, 9, 55, 55), new Point(64, 64), this.mSize));
        // The source is 47x34 in a 48x48 Point at (0,7,47,41). That leaves no margin on the left,
        // 1 on the right, and 7 above and below.
        this.mAtlasMap.put(70,
                new AtlasData("ic_bizcard", new Rect(252, 1478, 299, 1512), true, new Rect(0, 7, 47, 41), new Point(48, 48), this.mSize));
        this.mAtlasMap.put(71,
                new AtlasData("ic_blur", new Rect(427, 1333, 471, 1376), true, new Rect(2, 4, 46, 47), new Point(48, 48), this.mSize));
        this.mAtlasMap.put(72,
                new AtlasData("ic_burst_shot", new Rect(268, 2982, 318, 3016), true, new Rect(7, 15, 57, 49), new Point(64, 64), this.mSize));
        this.mAtlasMap.put(73,
                new AtlasData("ic_calendar", new Rect(346, 2615, 385, 2657), true, new Rect(4, 1, 43, 43), new Point(48, 48), this.mSize));
        this.mAtlasMap.put(74,
                new AtlasData("ic_call", new Rect(438, 2201, 476, 2239), true, new Rect(5, 5, 43, 43), new Point(48, 48), this.mSize));
        this.mAtlasMap.put(75,
                new AtlasData("ic_camera_select", new Rect(353, 1233, 399, 1275), true, new Rect(1, 4, 47, 46), new Point(48, 48), this.mSize));
        // The source is 63x59 at (1,0,64,59) in a 64x64 box. It touches the top and right edges
        // and leaves 1 pixel on the left and 5 below. The tap variant, key 77, is much smaller at
        // 43x38.
        this.mAtlasMap.put(76,
                new AtlasData("ic_camera_switch", new Rect(307, 438, 370, 497), true, new Rect(1, 0, 64, 59), new Point(64, 64), this.mSize));
        this.mAtlasMap.put(77,
                new AtlasData("ic_camera_switch_tap", new Rect(380, 1982, 423, 2020), true, new Rect(10, 11, 53, 49), new Point(64, 64), this.mSize));
        this.mAtlasMap.put(78,
                new AtlasData("ic_cancel", new Rect(333, 1135, 375, 1177), true, new Rect(3, 3, 45, 45), new Point(48, 48), this.mSize));
        // Keys 79 and 80 share a 96x96 Point. Key 79 is 66x86 at (15,3,81,89). Key 80 is 42x90 at
        // (27,3,69,93), with 27 pixels on both sides horizontally.
        this.mAtlasMap.put(79,
                new AtlasData("ic_cli_gallery_lock", new Rect(127, 1613, 193, 1699), true, new Rect(15, 3, 81, 89), new Point(96, 96), this.mSize));
        this.mAtlasMap.put(80,
                new AtlasData("ic_cli_gallery_open", new Rect(458, 239, 500, 329), true, new Rect(27, 3, 69, 93), new Point(96, 96), this.mSize));
        this.mAtlasMap.put(81,
                new AtlasData("ic_contact", new Rect(375, 2982, 421, 3016), true, new Rect(1, 7, 47, 41), new Point(48, 48), this.mSize));
        this.mAtlasMap.put(82,
                new AtlasData("ic_copy", new Rect(279, 2707, 320, 2753), true, new Rect(2, 1, 43, 47), new Point(48, 48), this.mSize));
        this.mAtlasMap.put(83,
                new AtlasData("ic_day_landscape_normal_57dp", new Rect(212, 1919, 288, 1984), true, new Rect(19, 22, 95, 87), new Point(114, 114), this.mSize));
        this.mAtlasMap.put(84,
                new AtlasData("ic_day_landscape_selected_57dp", new Rect(151, 449, 258, 541), true, new Rect(6, 6, 113, 98), new Point(114, 114), this.mSize));
        // The source is 30x38. At (9,5,39,43) inside a 48x48 Point, that gives 9 pixels on each
        // side horizontally and 5 on each side vertically.
        this.mAtlasMap.put(85,
                new AtlasData("ic_delete", new Rect(298, 1092, 328, 1130), true, new Rect(9, 5, 39, 43), new Point(48, 48), this.mSize));
        this.mAtlasMap.put(86,
                new AtlasData("ic_done", new Rect(465, 2501, 503, 2530), true, new Rect(5, 10, 43, 39), new Point(48, 48), this.mSize));
        // Keys 87, 88 and 89 are 56x56 with false flags, so the second Rect equals the full Point.
        // They sit side by side near y 650 at x 330, 391 and 452, each 5 pixels after the previous
        // one ends.
        this.mAtlasMap.put(87,
                new AtlasData("ic_exposure_bar_high", new Rect(330, 677, 386, 733), false, new Rect(0, 0, 56, 56), new Point(56, 56), this.mSize));
        this.mAtlasMap.put(88,
                new AtlasData("ic_exposure_bar_low", new Rect(391, 650, 447, 706), false, new Rect(0, 0, 56, 56), new Point(56, 56), this.mSize));
        this.mAtlasMap.put(89,
                new AtlasData("ic_exposure_bar_mid", new Rect(452, 647, 508, 703), false, new Rect(0, 0, 56, 56), new Point(56, 56), this.mSize));
        this.mAtlasMap.put(90,
                new AtlasData("ic_feedback", new Rect(245, 1245, 292, 1291), true, new Rect(9, 9, 56, 55), new Point(64, 64), this.mSize));
        this.mAtlasMap.put(91,
                new AtlasData("ic_feedback_selected", new Rect(281, 2074, 328, 2120), true, new Rect(9, 9, 56, 55), new Point(64, 64), this.mSize));
        // Key 92 is 51x42 at (6,11,57,53) in 64x64. Key 93 is 47x38 at (8,13,55,51). The same
        // 2-pixel inset per side links each file-format entry to its _selected form through key
        // 97.
        this.mAtlasMap.put(92,
                new AtlasData("ic_file_format_jpg", new Rect(290, 2615, 341, 2657), true, new Rect(6, 11, 57, 53), new Point(64, 64), this.mSize));
        this.mAtlasMap.put(93,
                new AtlasData("ic_file_format_jpg_selected", new Rect(297, 1326, 344, 1364), true, new Rect(8, 13, 55, 51), new Point(64, 64), this.mSize));
        this.mAtlasMap.put(94,
                new AtlasData("ic_file_format_raw", new Rect(421, 1381, 471, 1423), true, new Rect(7, 11, 57, 53), new Point(64, 64), this.mSize));
        this.mAtlasMap.put(95,
                new AtlasData("ic_file_format_raw_jpg", new Rect(421, 1428, 471, 1470), true, new Rect(7, 11, 57, 53), new Point(64, 64), this.mSize));
        this.mAtlasMap.put(96,
                new AtlasData("ic_file_format_raw_jpg_selected", new Rect(349, 1328, 395, 1366), true, new Rect(9, 13, 55, 51), new Point(64, 64), this.mSize));
        this.mAtlasMap.put(97,
                new AtlasData("ic_file_format_raw_selected", new Rect(411, 1518, 458, 1557), true, new Rect(8, 12, 55, 51), new Point(64, 64), this.mSize));
        // Keys 98 and 99 share the second Rect (11,9,56,57) for a 45x48 source. Key 100 is 41x44
        // at (13,11,54,55). Key 100's margins are 13 horizontally and 11 vertically, versus 11/8
        // and 9/7 for key 98.
        this.mAtlasMap.put(98,
                new AtlasData("ic_flash_auto", new Rect(276, 2309, 321, 2357), true, new Rect(11, 9, 56, 57), new Point(64, 64), this.mSize));
        this.mAtlasMap.put(99,
                new AtlasData("ic_flash_auto_indication", new Rect(272, 1736, 317, 1784), true, new Rect(11, 9, 56, 57), new Point(64, 64), this.mSize));
        this.mAtlasMap.put(100,
                new AtlasData("ic_flash_auto_selected", new Rect(322, 1711, 363, 1755), true, new Rect(13, 11, 54, 55), new Point(64, 64), this.mSize));
        this.mAtlasMap.put(101,
                new AtlasData("ic_flash_off", new Rect(292, 2758, 332, 2804), true, new Rect(9, 9, 49, 55), new Point(64, 64), this.mSize));
        this.mAtlasMap.put(102,
                new AtlasData("ic_flash_off_selected", new Rect(424, 913, 460, 955), true, new Rect(11, 11, 47, 53), new Point(64, 64), this.mSize));
        // A narrow 27x46 source at (19,9,46,55) in a 64x64 Point: 19 pixels on the left, 64 - 46 =
        // 18 on the right, and 9 above and below. Key 104, its selected form, is 22x42 at
        // (21,11,43,53).
        this.mAtlasMap.put(103,
                new AtlasData("ic_flash_on", new Rect(430, 803, 457, 849), true, new Rect(19, 9, 46, 55), new Point(64, 64), this.mSize));
        this.mAtlasMap.put(104,
                new AtlasData("ic_flash_on_selected", new Rect(400, 1331, 422, 1373), true, new Rect(21, 11, 43, 53), new Point(64, 64), this.mSize));
        this.mAtlasMap.put(105,
                new AtlasData("ic_flashlight_off", new Rect(246, 1296, 292, 1346), true, new Rect(8, 7, 54, 57), new Point(64, 64), this.mSize));
        this.mAtlasMap.put(106,
                new AtlasData("ic_flashlight_off_selected", new Rect(286, 2419, 328, 2465), true, new Rect(10, 9, 52, 55), new Point(64, 64), this.mSize));
        this.mAtlasMap.put(107,
                new AtlasData("ic_flashlight_on", new Rect(305, 2362, 336, 2412), true, new Rect(16, 7, 47, 57), new Point(64, 64), this.mSize));
        // The source is 26x46 (484 to 510 by 183 to 229) and sits at (19,9,45,55) in 64x64. Its
        // right edge at x 510 is one of the table's rightmost, two pixels short of the texture
        // width.
        this.mAtlasMap.put(108,
                new AtlasData("ic_flashlight_on_selected", new Rect(484, 183, 510, 229), true, new Rect(19, 9, 45, 55), new Point(64, 64), this.mSize));
        // The source is 48x48 with a false flag, so the second Rect covers the whole 48x48 Point.
        // Key 110 below has the same Point but a true flag, because its 34x48 source leaves 7
        // pixels on each side horizontally.
        this.mAtlasMap.put(109,
                new AtlasData("ic_focus_lock", new Rect(462, 708, 510, 756), false, new Rect(0, 0, 48, 48), new Point(48, 48), this.mSize));
        this.mAtlasMap.put(110,
                new AtlasData("ic_focus_touch", new Rect(326, 2309, 360, 2357), true, new Rect(7, 0, 41, 48), new Point(48, 48), this.mSize));
        this.mAtlasMap.put(111,
                new AtlasData("ic_geo_tag", new Rect(297, 2470, 331, 2516), true, new Rect(7, 1, 41, 47), new Point(48, 48), this.mSize));
        this.mAtlasMap.put(112,
                new AtlasData("ic_hassalblad_normal_24dp", new Rect(426, 2982, 471, 3016), true, new Rect(9, 15, 54, 49), new Point(64, 64), this.mSize));
        // Keys 113 and 114 share a 48x37 size and the second Rect (9,7,57,44) in a 64x64 box, so
        // the bottom margin is 64 - 44 = 20. Key 115, the selected one, is 45x33 at (11,9,56,42).
        this.mAtlasMap.put(113,
                new AtlasData("ic_hdr_auto", new Rect(462, 813, 510, 850), true, new Rect(9, 7, 57, 44), new Point(64, 64), this.mSize));
        this.mAtlasMap.put(114,
                new AtlasData("ic_hdr_auto_indication", new Rect(300, 1233, 348, 1270), true, new Rect(9, 7, 57, 44), new Point(64, 64), this.mSize));
        this.mAtlasMap.put(115,
                new AtlasData("ic_hdr_auto_selected", new Rect(465, 955, 510, 988), true, new Rect(11, 9, 56, 42), new Point(64, 64), this.mSize));
        this.mAtlasMap.put(116,
                new AtlasData("ic_hdr_off", new Rect(349, 1280, 395, 1323), true, new Rect(9, 12, 55, 55), new Point(64, 64), this.mSize));
        this.mAtlasMap.put(117,
                new AtlasData("ic_hdr_off_selected", new Rect(364, 1616, 406, 1655), true, new Rect(11, 14, 53, 53), new Point(64, 64), this.mSize));
        // The source is 46x24 at (9,20,55,44) in a 64x64 Point: 20 pixels above and 64 - 44 = 20
        // below. Key 119's 42x20 source is likewise centred vertically, at 22 and 22.
        this.mAtlasMap.put(118,
                new AtlasData("ic_hdr_on", new Rect(283, 2227, 329, 2251), true, new Rect(9, 20, 55, 44), new Point(64, 64), this.mSize));
        this.mAtlasMap.put(119,
                new AtlasData("ic_hdr_on_selected", new Rect(246, 1351, 288, 1371), true, new Rect(11, 22, 53, 42), new Point(64, 64), this.mSize));
        this.mAtlasMap.put(120,
                new AtlasData("ic_lens", new Rect(467, 1041, 510, 1083), true, new Rect(11, 11, 54, 53), new Point(64, 64), this.mSize));
        this.mAtlasMap.put(121,
                new AtlasData("ic_lens_active", new Rect(421, 2408, 460, 2446), true, new Rect(13, 13, 52, 51), new Point(64, 64), this.mSize));
        this.mAtlasMap.put(122,
                new AtlasData("ic_link", new Rect(322, 1760, 365, 1782), true, new Rect(2, 13, 45, 35), new Point(48, 48), this.mSize));
        this.mAtlasMap.put(123,
                new AtlasData("ic_location", new Rect(432, 2110, 462, 2152), true, new Rect(9, 3, 39, 45), new Point(48, 48), this.mSize));
        this.mAtlasMap.put(124,
                new AtlasData("ic_low_light", new Rect(272, 1789, 318, 1837), true, new Rect(1, 0, 47, 48), new Point(48, 48), this.mSize));
        // This source starts at y 2955 and ends at 3016, so it is 58x61. In a 64x64 box at
        // (2,2,60,63), it leaves 4 pixels on the right and 1 at the bottom. Key 126 beside it is
        // 53x61 at (5,2,58,63).
        this.mAtlasMap.put(125,
                new AtlasData("ic_lowlight_off", new Rect(2, 2955, 60, 3016), true, new Rect(2, 2, 60, 63), new Point(64, 64), this.mSize));
        this.mAtlasMap.put(126,
                new AtlasData("ic_lowlight_on", new Rect(65, 2955, 118, 3016), true, new Rect(5, 2, 58, 63), new Point(64, 64), this.mSize));
        this.mAtlasMap.put(127,
                new AtlasData("ic_mail", new Rect(380, 1943, 422, 1977), true, new Rect(3, 7, 45, 41), new Point(48, 48), this.mSize));
        this.mAtlasMap.put(128,
                new AtlasData("ic_message", new Rect(467, 1088, 510, 1130), true, new Rect(2, 3, 45, 45), new Point(48, 48), this.mSize));
        // Key 129 uses an 80x81 Point while key 130 uses 80x80, yet both share the 55x66 size and
        // second Rect (12,7,67,73). The selected box is therefore one row taller with the image in
        // the same place.
        this.mAtlasMap.put(129,
                new AtlasData("ic_mode_360_mod_selected", new Rect(212, 1777, 267, 1843), true, new Rect(12, 7, 67, 73), new Point(80, 81), this.mSize));
        this.mAtlasMap.put(130,
                new AtlasData("ic_mode_360_mod_unselected", new Rect(212, 1848, 267, 1914), true, new Rect(12, 7, 67, 73), new Point(80, 80), this.mSize));
        // Keys 131 and 132 share a 55x68 size at (13,6,68,74) in 80x80. Key 133, the slider form,
        // is 43x52 at (11,6,54,58) in 64x64, which matches key 177 in size and placement.
        this.mAtlasMap.put(131,
                new AtlasData("ic_mode_ar_stickers", new Rect(198, 1588, 253, 1656), true, new Rect(13, 6, 68, 74), new Point(80, 80), this.mSize));
        this.mAtlasMap.put(132,
                new AtlasData("ic_mode_ar_stickers_active", new Rect(212, 1704, 267, 1772), true, new Rect(13, 6, 68, 74), new Point(80, 80), this.mSize));
        this.mAtlasMap.put(133,
                new AtlasData("ic_mode_ar_stickers_slider", new Rect(267, 2925, 310, 2977), true, new Rect(11, 6, 54, 58), new Point(64, 64), this.mSize));
        // Each mode icon comes in an 80x80 Point, with an _active twin at the same offset, and a
        // 64x64 slider version. Here the source is 54x55 at (13,13,67,68). Keys 136 and 137 are
        // 42x43 at (11,10,53,53).
        this.mAtlasMap.put(134,
                new AtlasData("ic_mode_bw", new Rect(245, 972, 299, 1027), true, new Rect(13, 13, 67, 68), new Point(80, 80), this.mSize));
        this.mAtlasMap.put(135,
                new AtlasData("ic_mode_bw_active", new Rect(245, 1032, 299, 1087), true, new Rect(13, 13, 67, 68), new Point(80, 80), this.mSize));
        this.mAtlasMap.put(136,
                new AtlasData("ic_mode_bw_active_slider", new Rect(364, 1568, 406, 1611), true, new Rect(11, 10, 53, 53), new Point(64, 64), this.mSize));
        this.mAtlasMap.put(137,
                new AtlasData("ic_mode_bw_slider", new Rect(411, 1562, 453, 1605), true, new Rect(11, 10, 53, 53), new Point(64, 64), this.mSize));
        this.mAtlasMap.put(138,
                new AtlasData("ic_mode_cinemagraph", new Rect(238, 2542, 292, 2596), true, new Rect(13, 13, 67, 67), new Point(80, 80), this.mSize));
        this.mAtlasMap.put(139,
                new AtlasData("ic_mode_cinemagraph_active", new Rect(304, 1032, 358, 1086), true, new Rect(13, 13, 67, 67), new Point(80, 80), this.mSize));
        this.mAtlasMap.put(140,
                new AtlasData("ic_mode_cinemagraph_active_slider", new Rect(458, 1705, 500, 1747), true, new Rect(11, 11, 53, 53), new Point(64, 64), this.mSize));
        this.mAtlasMap.put(141,
                new AtlasData("ic_mode_cinemagraph_slider", new Rect(370, 1758, 412, 1800), true, new Rect(11, 11, 53, 53), new Point(64, 64), this.mSize));
        this.mAtlasMap.put(142,
                new AtlasData("ic_mode_depth", new Rect(245, 850, 299, 906), true, new Rect(13, 12, 67, 68), new Point(80, 80), this.mSize));
        this.mAtlasMap.put(143,
                new AtlasData("ic_mode_depth_active", new Rect(245, 911, 299, 967), true, new Rect(13, 12, 67, 68), new Point(80, 80), this.mSize));
        this.mAtlasMap.put(144,
                new AtlasData("ic_mode_depth_active_slider", new Rect(380, 1133, 422, 1177), true, new Rect(11, 10, 53, 54), new Point(64, 64), this.mSize));
        this.mAtlasMap.put(145,
                new AtlasData("ic_mode_depth_slider", new Rect(323, 1787, 365, 1831), true, new Rect(11, 10, 53, 54), new Point(64, 64), this.mSize));
        // A small 30x31 source in a 64x64 Point at (17,16,47,47). That leaves 17 pixels left and
        // right, 16 on top and 17 at the bottom, so the image is almost centred.
        this.mAtlasMap.put(146,
                new AtlasData("ic_mode_dot", new Rect(421, 2653, 451, 2684), true, new Rect(17, 16, 47, 47), new Point(64, 64), this.mSize));
        this.mAtlasMap.put(147,
                new AtlasData("ic_mode_face_filters", new Rect(192, 2362, 252, 2422), true, new Rect(10, 10, 70, 70), new Point(80, 80), this.mSize));
        this.mAtlasMap.put(148,
                new AtlasData("ic_mode_face_filters_active", new Rect(202, 2925, 262, 2985), true, new Rect(10, 10, 70, 70), new Point(80, 80), this.mSize));
        this.mAtlasMap.put(149,
                new AtlasData("ic_mode_face_filters_active_slider", new Rect(297, 2521, 343, 2567), true, new Rect(9, 9, 55, 55), new Point(64, 64), this.mSize));
        this.mAtlasMap.put(150,
                new AtlasData("ic_mode_face_filters_slider", new Rect(325, 2707, 371, 2753), true, new Rect(9, 9, 55, 55), new Point(64, 64), this.mSize));
        // Like key 129, this selected entry has an 80x81 Point, and key 152, the unselected one,
        // has 80x80. Both place a 39x66 source at (20,7,59,73), so 80 - 59 = 21 pixels remain on
        // the right.
        this.mAtlasMap.put(151,
                new AtlasData("ic_mode_front_selected", new Rect(457, 334, 496, 400), true, new Rect(20, 7, 59, 73), new Point(80, 81), this.mSize));
        this.mAtlasMap.put(152,
                new AtlasData("ic_mode_front_unselected", new Rect(263, 449, 302, 515), true, new Rect(20, 7, 59, 73), new Point(80, 80), this.mSize));
        // Keys 153 and 154 share a 62x42 size at (9,19,71,61) in 80x80, leaving 9 pixels on each
        // side horizontally and 19 on each side vertically. Keys 169 and 170 use the same second
        // Rect and Point.
        this.mAtlasMap.put(153,
                new AtlasData("ic_mode_group_selfie", new Rect(307, 502, 369, 544), true, new Rect(9, 19, 71, 61), new Point(80, 80), this.mSize));
        this.mAtlasMap.put(154,
                new AtlasData("ic_mode_group_selfie_active", new Rect(263, 693, 325, 735), true, new Rect(9, 19, 71, 61), new Point(80, 80), this.mSize));
        this.mAtlasMap.put(155,
                new AtlasData("ic_mode_live", new Rect(238, 2482, 292, 2537), true, new Rect(13, 13, 67, 68), new Point(80, 80), this.mSize));
        this.mAtlasMap.put(156,
                new AtlasData("ic_mode_live_active", new Rect(231, 2601, 285, 2656), true, new Rect(13, 13, 67, 68), new Point(80, 80), this.mSize));
        this.mAtlasMap.put(157,
                new AtlasData("ic_mode_live_active_slider", new Rect(411, 1610, 453, 1653), true, new Rect(11, 11, 53, 54), new Point(64, 64), this.mSize));
        this.mAtlasMap.put(158,
                new AtlasData("ic_mode_live_filters", new Rect(304, 854, 359, 908), true, new Rect(13, 13, 68, 67), new Point(80, 80), this.mSize));
        this.mAtlasMap.put(159,
                new AtlasData("ic_mode_live_filters_tap", new Rect(304, 913, 359, 967), true, new Rect(13, 13, 68, 67), new Point(80, 80), this.mSize));
        this.mAtlasMap.put(160,
                new AtlasData("ic_mode_live_slider", new Rect(411, 1658, 453, 1701), true, new Rect(11, 11, 53, 54), new Point(64, 64), this.mSize));
        this.mAtlasMap.put(161,
                new AtlasData("ic_mode_live_youtube", new Rect(213, 2256, 279, 2304), true, new Rect(7, 16, 73, 64), new Point(80, 80), this.mSize));
        this.mAtlasMap.put(162,
                new AtlasData("ic_mode_live_youtube_active", new Rect(391, 711, 457, 759), true, new Rect(7, 16, 73, 64), new Point(80, 80), this.mSize));
        this.mAtlasMap.put(163,
                new AtlasData("ic_mode_live_youtube_active_slider", new Rect(198, 1661, 248, 1699), true, new Rect(7, 13, 57, 51), new Point(64, 64), this.mSize));
        this.mAtlasMap.put(164,
                new AtlasData("ic_mode_live_youtube_slider", new Rect(421, 1475, 471, 1513), true, new Rect(7, 13, 57, 51), new Point(64, 64), this.mSize));
        this.mAtlasMap.put(165,
                new AtlasData("ic_mode_lowlight", new Rect(459, 405, 510, 465), true, new Rect(12, 10, 63, 70), new Point(80, 80), this.mSize));
        this.mAtlasMap.put(166,
                new AtlasData("ic_mode_lowlight_tap", new Rect(459, 470, 510, 530), true, new Rect(12, 10, 63, 70), new Point(80, 80), this.mSize));
        // Keys 167 and 168 are 66x66 at (7,7,73,73) in 80x80, a 7-pixel margin all round. Keys 186
        // and 187 hold the 50x50 forms at (7,7,57,57) in 64x64, again 7 on each side.
        this.mAtlasMap.put(167,
                new AtlasData("ic_mode_macro", new Rect(183, 1377, 249, 1443), true, new Rect(7, 7, 73, 73), new Point(80, 80), this.mSize));
        this.mAtlasMap.put(168,
                new AtlasData("ic_mode_macro_active", new Rect(187, 1517, 253, 1583), true, new Rect(7, 7, 73, 73), new Point(80, 80), this.mSize));
        this.mAtlasMap.put(169,
                new AtlasData("ic_mode_pano", new Rect(447, 600, 509, 642), true, new Rect(9, 19, 71, 61), new Point(80, 80), this.mSize));
        this.mAtlasMap.put(170,
                new AtlasData("ic_mode_pano_active", new Rect(248, 803, 310, 845), true, new Rect(9, 19, 71, 61), new Point(80, 80), this.mSize));
        this.mAtlasMap.put(171,
                new AtlasData("ic_mode_pano_active_slider", new Rect(380, 2025, 428, 2057), true, new Rect(8, 16, 56, 48), new Point(64, 64), this.mSize));
        this.mAtlasMap.put(172,
                new AtlasData("ic_mode_pano_slider", new Rect(385, 2203, 433, 2235), true, new Rect(8, 16, 56, 48), new Point(64, 64), this.mSize));
        this.mAtlasMap.put(173,
                new AtlasData("ic_mode_portrait", new Rect(370, 764, 424, 818), true, new Rect(13, 13, 67, 67), new Point(80, 80), this.mSize));
        this.mAtlasMap.put(174,
                new AtlasData("ic_mode_portrait_tap", new Rect(364, 870, 418, 924), true, new Rect(13, 13, 67, 67), new Point(80, 80), this.mSize));
        this.mAtlasMap.put(175,
                new AtlasData("ic_mode_rear_selected", new Rect(204, 2763, 243, 2829), true, new Rect(20, 7, 59, 73), new Point(80, 81), this.mSize));
        this.mAtlasMap.put(176,
                new AtlasData("ic_mode_rear_unselected", new Rect(248, 2763, 287, 2829), true, new Rect(20, 7, 59, 73), new Point(80, 80), this.mSize));
        this.mAtlasMap.put(177,
                new AtlasData("ic_mode_slider_ar_stickers_selected", new Rect(257, 2362, 300, 2414), true, new Rect(11, 6, 54, 58), new Point(64, 64), this.mSize));
        this.mAtlasMap.put(178,
                new AtlasData("ic_mode_slider_group_selfie", new Rect(461, 2069, 509, 2101), true, new Rect(8, 16, 56, 48), new Point(64, 64), this.mSize));
        this.mAtlasMap.put(179,
                new AtlasData("ic_mode_slider_group_selfie_selected", new Rect(427, 2244, 475, 2276), true, new Rect(8, 16, 56, 48), new Point(64, 64), this.mSize));
        // Key 180 is 36x37 at (14,13,50,50), and key 181 is 37x36 at (13,14,50,50). Both end at
        // the same right and bottom edge (50,50), so their top-left corners differ by one pixel on
        // each axis.
        this.mAtlasMap.put(180,
                new AtlasData("ic_mode_slider_info", new Rect(474, 2291, 510, 2328), true, new Rect(14, 13, 50, 50), new Point(64, 64), this.mSize));
        this.mAtlasMap.put(181,
                new AtlasData("ic_mode_slider_info_visited", new Rect(380, 1092, 417, 1128), true, new Rect(13, 14, 50, 50), new Point(64, 64), this.mSize));
        this.mAtlasMap.put(182,
                new AtlasData("ic_mode_slider_live_filters", new Rect(458, 1563, 501, 1605), true, new Rect(11, 11, 54, 53), new Point(64, 64), this.mSize));
        this.mAtlasMap.put(183,
                new AtlasData("ic_mode_slider_live_filters_selected", new Rect(458, 1610, 501, 1652), true, new Rect(11, 11, 54, 53), new Point(64, 64), this.mSize));
        this.mAtlasMap.put(184,
                new AtlasData("ic_mode_slider_lowlight", new Rect(337, 2758, 377, 2804), true, new Rect(10, 9, 50, 55), new Point(64, 64), this.mSize));
        this.mAtlasMap.put(185,
                new AtlasData("ic_mode_slider_lowlight_selected", new Rect(422, 995, 462, 1041), true, new Rect(10, 9, 50, 55), new Point(64, 64), this.mSize));
        this.mAtlasMap.put(186,
                new AtlasData("ic_mode_slider_macro", new Rect(254, 1376, 304, 1426), true, new Rect(7, 7, 57, 57), new Point(64, 64), this.mSize));
        this.mAtlasMap.put(187,
                new AtlasData("ic_mode_slider_macro_selected", new Rect(258, 1517, 308, 1567), true, new Rect(7, 7, 57, 57), new Point(64, 64), this.mSize));
        this.mAtlasMap.put(188,
                new AtlasData("ic_mode_slider_modes", new Rect(432, 2157, 470, 2196), true, new Rect(13, 12, 51, 51), new Point(64, 64), this.mSize));
        this.mAtlasMap.put(189,
                new AtlasData("ic_mode_slider_modes_selected", new Rect(401, 2317, 439, 2356), true, new Rect(13, 12, 51, 51), new Point(64, 64), this.mSize));
        this.mAtlasMap.put(190,
                new AtlasData("ic_mode_slider_photo", new Rect(333, 1471, 379, 1514), true, new Rect(9, 8, 55, 51), new Point(64, 64), this.mSize));
        this.mAtlasMap.put(191,
                new AtlasData("ic_mode_slider_photo_selected", new Rect(313, 1519, 359, 1561), true, new Rect(9, 9, 55, 51), new Point(64, 64), this.mSize));
        this.mAtlasMap.put(192,
                new AtlasData("ic_mode_slider_portrait", new Rect(411, 1706, 453, 1749), true, new Rect(11, 10, 53, 53), new Point(64, 64), this.mSize));
        this.mAtlasMap.put(193,
                new AtlasData("ic_mode_slider_portrait_selected", new Rect(458, 1657, 500, 1700), true, new Rect(11, 10, 53, 53), new Point(64, 64), this.mSize));
        // Keys 194 and 195 share a 42x31 size at (11,16,53,47) in 64x64: 11 pixels on each side
        // horizontally, 16 above, and 64 - 47 = 17 below.
        this.mAtlasMap.put(194,
                new AtlasData("ic_mode_slider_video", new Rect(333, 1932, 375, 1963), true, new Rect(11, 16, 53, 47), new Point(64, 64), this.mSize));
        this.mAtlasMap.put(195,
                new AtlasData("ic_mode_slider_video_selected", new Rect(427, 2281, 469, 2312), true, new Rect(11, 16, 53, 47), new Point(64, 64), this.mSize));
        // Keys 196 and 197 are 60x60 at (10,10,70,70) in 80x80. Their slider forms, 198 and 199,
        // are 46x46 at (9,9,55,55) in 64x64. The same values recur for the timelapse group at keys
        // 208 to 211.
        this.mAtlasMap.put(196,
                new AtlasData("ic_mode_slowmo", new Rect(252, 564, 312, 624), true, new Rect(10, 10, 70, 70), new Point(80, 80), this.mSize));
        this.mAtlasMap.put(197,
                new AtlasData("ic_mode_slowmo_active", new Rect(317, 549, 377, 609), true, new Rect(10, 10, 70, 70), new Point(80, 80), this.mSize));
        this.mAtlasMap.put(198,
                new AtlasData("ic_mode_slowmo_active_slider", new Rect(333, 2074, 379, 2120), true, new Rect(9, 9, 55, 55), new Point(64, 64), this.mSize));
        this.mAtlasMap.put(199,
                new AtlasData("ic_mode_slowmo_slider", new Rect(333, 2125, 379, 2171), true, new Rect(9, 9, 55, 55), new Point(64, 64), this.mSize));
        this.mAtlasMap.put(200,
                new AtlasData("ic_mode_spot_color", new Rect(311, 740, 365, 795), true, new Rect(13, 12, 67, 67), new Point(80, 80), this.mSize));
        this.mAtlasMap.put(201,
                new AtlasData("ic_mode_spot_color_active", new Rect(304, 972, 358, 1027), true, new Rect(13, 12, 67, 67), new Point(80, 80), this.mSize));
        this.mAtlasMap.put(202,
                new AtlasData("ic_mode_spot_color_active_slider", new Rect(327, 1836, 369, 1880), true, new Rect(11, 10, 53, 54), new Point(64, 64), this.mSize));
        this.mAtlasMap.put(203,
                new AtlasData("ic_mode_spot_color_slider", new Rect(364, 1519, 406, 1563), true, new Rect(11, 10, 53, 54), new Point(64, 64), this.mSize));
        // Keys 204 and 205 are 58x58 at (11,11,69,69) in 80x80, so 80 - 69 = 11 on the far edges
        // as well. The slider pair, 206 and 207, is 45x45 at (9,10,54,55).
        this.mAtlasMap.put(204,
                new AtlasData("ic_mode_text", new Rect(248, 740, 306, 798), true, new Rect(11, 11, 69, 69), new Point(80, 80), this.mSize));
        this.mAtlasMap.put(205,
                new AtlasData("ic_mode_text_active", new Rect(328, 614, 386, 672), true, new Rect(11, 11, 69, 69), new Point(80, 80), this.mSize));
        this.mAtlasMap.put(206,
                new AtlasData("ic_mode_text_active_slider", new Rect(315, 2932, 360, 2977), true, new Rect(9, 10, 54, 55), new Point(64, 64), this.mSize));
        this.mAtlasMap.put(207,
                new AtlasData("ic_mode_text_slider", new Rect(365, 2932, 410, 2977), true, new Rect(9, 10, 54, 55), new Point(64, 64), this.mSize));
        this.mAtlasMap.put(208,
                new AtlasData("ic_mode_timelapse", new Rect(382, 530, 442, 590), true, new Rect(10, 10, 70, 70), new Point(80, 80), this.mSize));
        this.mAtlasMap.put(209,
                new AtlasData("ic_mode_timelapse_active", new Rect(447, 535, 507, 595), true, new Rect(10, 10, 70, 70), new Point(80, 80), this.mSize));
        this.mAtlasMap.put(210,
                new AtlasData("ic_mode_timelapse_active_slider", new Rect(334, 2176, 380, 2222), true, new Rect(9, 9, 55, 55), new Point(64, 64), this.mSize));
        this.mAtlasMap.put(211,
                new AtlasData("ic_mode_timelapse_slider", new Rect(376, 2707, 422, 2753), true, new Rect(9, 9, 55, 55), new Point(64, 64), this.mSize));
        this.mAtlasMap.put(212,
                new AtlasData("ic_night_landscape_normal_57dp", new Rect(212, 1989, 288, 2049), true, new Rect(19, 27, 95, 87), new Point(114, 114), this.mSize));
        this.mAtlasMap.put(213,
                new AtlasData("ic_night_landscape_selected_57dp", new Rect(151, 647, 258, 732), true, new Rect(6, 13, 113, 98), new Point(114, 114), this.mSize));
        this.mAtlasMap.put(214,
                new AtlasData("ic_night_portrait_normal_57dp", new Rect(123, 2927, 197, 2998), true, new Rect(19, 22, 93, 93), new Point(114, 114), this.mSize));
        this.mAtlasMap.put(215,
                new AtlasData("ic_night_portrait_selected_57dp", new Rect(271, 228, 374, 328), true, new Rect(6, 8, 109, 108), new Point(114, 114), this.mSize));
        this.mAtlasMap.put(216,
                new AtlasData("ic_online_help", new Rect(281, 2125, 328, 2171), true, new Rect(9, 9, 56, 55), new Point(64, 64), this.mSize));
        this.mAtlasMap.put(217,
                new AtlasData("ic_online_help_active", new Rect(382, 2758, 429, 2804), true, new Rect(9, 9, 56, 55), new Point(64, 64), this.mSize));
        // Optional blur levels come in pairs. Key 218 is 37x38 at (12,13,49,51), and key 219, its
        // selected form, is 33x34 at (14,15,47,49). Across keys 218 to 229 the selected entry is 4
        // pixels smaller in each direction and inset 2 more on each side.
        this.mAtlasMap.put(218,
                new AtlasData("ic_option_blur_01", new Rect(423, 870, 460, 908), true, new Rect(12, 13, 49, 51), new Point(64, 64), this.mSize));
        this.mAtlasMap.put(219,
                new AtlasData("ic_option_blur_01_selected", new Rect(476, 1481, 509, 1515), true, new Rect(14, 15, 47, 49), new Point(64, 64), this.mSize));
        this.mAtlasMap.put(220,
                new AtlasData("ic_option_blur_02", new Rect(335, 2662, 373, 2702), true, new Rect(11, 12, 49, 52), new Point(64, 64), this.mSize));
        this.mAtlasMap.put(221,
                new AtlasData("ic_option_blur_02_selected", new Rect(476, 1321, 510, 1357), true, new Rect(13, 14, 47, 50), new Point(64, 64), this.mSize));
        this.mAtlasMap.put(222,
                new AtlasData("ic_option_blur_03", new Rect(378, 2662, 416, 2702), true, new Rect(11, 12, 49, 52), new Point(64, 64), this.mSize));
        this.mAtlasMap.put(223,
                new AtlasData("ic_option_blur_03_selected", new Rect(476, 1362, 510, 1398), true, new Rect(13, 14, 47, 50), new Point(64, 64), this.mSize));
        this.mAtlasMap.put(224,
                new AtlasData("ic_option_blur_04", new Rect(417, 1754, 459, 1796), true, new Rect(10, 11, 52, 53), new Point(64, 64), this.mSize));
        this.mAtlasMap.put(225,
                new AtlasData("ic_option_blur_04_selected", new Rect(378, 2413, 416, 2451), true, new Rect(12, 13, 50, 51), new Point(64, 64), this.mSize));
        this.mAtlasMap.put(226,
                new AtlasData("ic_option_blur_05", new Rect(427, 1186, 471, 1230), true, new Rect(9, 10, 53, 54), new Point(64, 64), this.mSize));
        this.mAtlasMap.put(227,
                new AtlasData("ic_option_blur_05_selected", new Rect(290, 2662, 330, 2702), true, new Rect(11, 12, 51, 52), new Point(64, 64), this.mSize));
        this.mAtlasMap.put(228,
                new AtlasData("ic_option_blur_06", new Rect(465, 855, 510, 901), true, new Rect(8, 9, 53, 55), new Point(64, 64), this.mSize));
        this.mAtlasMap.put(229,
                new AtlasData("ic_option_blur_06_selected", new Rect(374, 1825, 415, 1867), true, new Rect(10, 11, 51, 53), new Point(64, 64), this.mSize));
        this.mAtlasMap.put(230,
                new AtlasData("ic_option_makeup", new Rect(272, 1842, 322, 1890), true, new Rect(7, 7, 57, 55), new Point(64, 64), this.mSize));
        this.mAtlasMap.put(231,
                new AtlasData("ic_option_makeup_selected", new Rect(345, 1371, 391, 1415), true, new Rect(9, 9, 55, 53), new Point(64, 64), this.mSize));
        this.mAtlasMap.put(232,
                new AtlasData("ic_option_mono", new Rect(420, 1801, 462, 1843), true, new Rect(11, 11, 53, 53), new Point(64, 64), this.mSize));
        this.mAtlasMap.put(233,
                new AtlasData("ic_option_mono_selected", new Rect(333, 2417, 371, 2455), true, new Rect(13, 13, 51, 51), new Point(64, 64), this.mSize));
        this.mAtlasMap.put(234,
                new AtlasData("ic_option_morning", new Rect(258, 1572, 308, 1622), true, new Rect(7, 7, 57, 57), new Point(64, 64), this.mSize));
        this.mAtlasMap.put(235,
                new AtlasData("ic_option_morning_selected", new Rect(384, 2809, 430, 2855), true, new Rect(9, 9, 55, 55), new Point(64, 64), this.mSize));
        this.mAtlasMap.put(236,
                new AtlasData("ic_option_portrait", new Rect(420, 1848, 462, 1890), true, new Rect(11, 11, 53, 53), new Point(64, 64), this.mSize));
        this.mAtlasMap.put(237,
                new AtlasData("ic_option_portrait_selected", new Rect(336, 2460, 374, 2498), true, new Rect(13, 13, 51, 51), new Point(64, 64), this.mSize));
        this.mAtlasMap.put(238,
                new AtlasData("ic_option_side_light", new Rect(379, 2456, 417, 2494), true, new Rect(13, 13, 51, 51), new Point(64, 64), this.mSize));
        this.mAtlasMap.put(239,
                new AtlasData("ic_option_side_light_selected", new Rect(427, 1941, 462, 1975), true, new Rect(14, 15, 49, 49), new Point(64, 64), this.mSize));
        this.mAtlasMap.put(240,
                new AtlasData("ic_option_stage", new Rect(467, 1795, 510, 1837), true, new Rect(10, 11, 53, 53), new Point(64, 64), this.mSize));
        this.mAtlasMap.put(241,
                new AtlasData("ic_option_stage_selected", new Rect(422, 2451, 460, 2489), true, new Rect(13, 13, 51, 51), new Point(64, 64), this.mSize));
        // Keys 242 to 247 and 251 to 253 share a 31x29 size and the second Rect (1,3,32,32) in a
        // 32x32 Point. The image touches the right and bottom edges, with 1 pixel on the left and
        // 3 on top.
        this.mAtlasMap.put(242,
                new AtlasData("ic_pano_down", new Rect(384, 1872, 415, 1901), true, new Rect(1, 3, 32, 32), new Point(32, 32), this.mSize));
        this.mAtlasMap.put(243,
                new AtlasData("ic_pano_down_error", new Rect(465, 2576, 496, 2605), true, new Rect(1, 3, 32, 32), new Point(32, 32), this.mSize));
        this.mAtlasMap.put(244,
                new AtlasData("ic_pano_down_hl", new Rect(465, 2610, 496, 2639), true, new Rect(1, 3, 32, 32), new Point(32, 32), this.mSize));
        this.mAtlasMap.put(245,
                new AtlasData("ic_pano_left", new Rect(427, 2724, 458, 2753), true, new Rect(1, 3, 32, 32), new Point(32, 32), this.mSize));
        this.mAtlasMap.put(246,
                new AtlasData("ic_pano_left_error", new Rect(465, 2644, 496, 2673), true, new Rect(1, 3, 32, 32), new Point(32, 32), this.mSize));
        this.mAtlasMap.put(247,
                new AtlasData("ic_pano_left_hl", new Rect(461, 2678, 492, 2707), true, new Rect(1, 3, 32, 32), new Point(32, 32), this.mSize));
        // Keys 248 to 250 differ from the other pano arrows: a 29x30 source at (2,2,31,32) inside
        // a 33x32 Point. That leaves 2 pixels left, 33 - 31 = 2 right, and 2 on top.
        this.mAtlasMap.put(248,
                new AtlasData("ic_pano_right", new Rect(481, 2200, 510, 2230), true, new Rect(2, 2, 31, 32), new Point(33, 32), this.mSize));
        this.mAtlasMap.put(249,
                new AtlasData("ic_pano_right_error", new Rect(427, 2689, 456, 2719), true, new Rect(2, 2, 31, 32), new Point(33, 32), this.mSize));
        this.mAtlasMap.put(250,
                new AtlasData("ic_pano_right_hl", new Rect(434, 2758, 463, 2788), true, new Rect(2, 2, 31, 32), new Point(33, 32), this.mSize));
        this.mAtlasMap.put(251,
                new AtlasData("ic_pano_up", new Rect(470, 2782, 501, 2811), true, new Rect(1, 3, 32, 32), new Point(32, 32), this.mSize));
        this.mAtlasMap.put(252,
                new AtlasData("ic_pano_up_error", new Rect(470, 2816, 501, 2845), true, new Rect(1, 3, 32, 32), new Point(32, 32), this.mSize));
        this.mAtlasMap.put(253,
                new AtlasData("ic_pano_up_hl", new Rect(390, 2618, 421, 2647), true, new Rect(1, 3, 32, 32), new Point(32, 32), this.mSize));
        this.mAtlasMap.put(254,
                new AtlasData("ic_play", new Rect(304, 1478, 328, 1508), true, new Rect(15, 9, 39, 39), new Point(48, 48), this.mSize));
        this.mAtlasMap.put(255,
                new AtlasData("ic_print", new Rect(465, 2026, 507, 2064), true, new Rect(3, 5, 45, 43), new Point(48, 48), this.mSize));
        // Keys 256 and 257 are 44x44 at (14,14,58,58) in 72x72, giving 14 pixels on every side.
        // They sit one above the other at y 1235 and 1284, a step of 49 (44 plus 5).
        this.mAtlasMap.put(256,
                new AtlasData("ic_pro_close", new Rect(427, 1235, 471, 1279), true, new Rect(14, 14, 58, 58), new Point(72, 72), this.mSize));
        this.mAtlasMap.put(257,
                new AtlasData("ic_pro_close_tap", new Rect(427, 1284, 471, 1328), true, new Rect(14, 14, 58, 58), new Point(72, 72), this.mSize));
        this.mAtlasMap.put(258,
                new AtlasData("ic_pro_fold", new Rect(341, 2362, 373, 2411), true, new Rect(15, 7, 47, 56), new Point(64, 64), this.mSize));
        // A 20x20 source with a false flag fills its 20x20 Point. Key 260 nearby uses a 72x72
        // Point for a 27x39 source at (22,15,49,54), leaving 72 - 49 = 23 on the right.
        this.mAtlasMap.put(259,
                new AtlasData("ic_pro_mf_start", new Rect(396, 1378, 416, 1398), false, new Rect(0, 0, 20, 20), new Point(20, 20), this.mSize));
        this.mAtlasMap.put(260,
                new AtlasData("ic_pro_sidebar_caret", new Rect(433, 2023, 460, 2062), true, new Rect(22, 15, 49, 54), new Point(72, 72), this.mSize));
        this.mAtlasMap.put(261,
                new AtlasData("ic_qrcode", new Rect(465, 906, 510, 950), true, new Rect(2, 2, 47, 46), new Point(48, 48), this.mSize));
        // The flag is true here even though the second Rect starts at 0,0. Only its bottom edge at
        // 47 falls short of the 48x48 Point, because the source runs from y 761 to 808.
        this.mAtlasMap.put(262,
                new AtlasData("ic_quickdraw", new Rect(462, 761, 510, 808), true, new Rect(0, 0, 48, 47), new Point(48, 48), this.mSize));
        this.mAtlasMap.put(263,
                new AtlasData("ic_record_indicator", new Rect(435, 2793, 465, 2823), true, new Rect(9, 9, 39, 39), new Point(48, 48), this.mSize));
        this.mAtlasMap.put(264,
                new AtlasData("ic_recording_pause", new Rect(298, 1135, 328, 1169), true, new Rect(17, 15, 47, 49), new Point(64, 64), this.mSize));
        this.mAtlasMap.put(265,
                new AtlasData("ic_recording_pause_tap", new Rect(434, 2494, 460, 2524), true, new Rect(19, 17, 45, 47), new Point(64, 64), this.mSize));
        this.mAtlasMap.put(266,
                new AtlasData("ic_recording_photo", new Rect(419, 2881, 465, 2927), true, new Rect(9, 9, 55, 55), new Point(64, 64), this.mSize));
        this.mAtlasMap.put(267,
                new AtlasData("ic_recording_photo_tap", new Rect(467, 1842, 510, 1884), true, new Rect(10, 11, 53, 53), new Point(64, 64), this.mSize));
        this.mAtlasMap.put(268,
                new AtlasData("ic_recording_play", new Rect(429, 764, 457, 798), true, new Rect(21, 15, 49, 49), new Point(64, 64), this.mSize));
        this.mAtlasMap.put(269,
                new AtlasData("ic_recording_play_highlight", new Rect(444, 2317, 468, 2347), true, new Rect(23, 17, 47, 47), new Point(64, 64), this.mSize));
        this.mAtlasMap.put(270,
                new AtlasData("ic_recording_play_tap", new Rect(476, 2971, 500, 3001), true, new Rect(23, 17, 47, 47), new Point(64, 64), this.mSize));
        // The source is 39x35 (465 to 504 by 2418 to 2453) in a 40x40 Point at (0,4,39,39). That
        // leaves 1 pixel on the right, 4 on top and 1 at the bottom.
        this.mAtlasMap.put(271,
                new AtlasData("ic_reset", new Rect(465, 2418, 504, 2453), true, new Rect(0, 4, 39, 39), new Point(40, 40), this.mSize));
        this.mAtlasMap.put(272,
                new AtlasData("ic_search", new Rect(473, 2333, 510, 2370), true, new Rect(5, 5, 42, 42), new Point(48, 48), this.mSize));
        this.mAtlasMap.put(273,
                new AtlasData("ic_settings", new Rect(309, 1420, 355, 1466), true, new Rect(9, 9, 55, 55), new Point(64, 64), this.mSize));
        this.mAtlasMap.put(274,
                new AtlasData("ic_settings_all_focus", new Rect(467, 1889, 510, 1931), true, new Rect(3, 3, 46, 45), new Point(48, 48), this.mSize));
        this.mAtlasMap.put(275,
                new AtlasData("ic_settings_auto_comp", new Rect(465, 2458, 503, 2496), true, new Rect(5, 5, 43, 43), new Point(48, 48), this.mSize));
        this.mAtlasMap.put(276,
                new AtlasData("ic_settings_auto_smile", new Rect(348, 2503, 386, 2541), true, new Rect(5, 5, 43, 43), new Point(48, 48), this.mSize));
        this.mAtlasMap.put(277,
                new AtlasData("ic_settings_cli_animation", new Rect(476, 1229, 510, 1270), true, new Rect(7, 4, 41, 45), new Point(48, 48), this.mSize));
        this.mAtlasMap.put(278,
                new AtlasData("ic_settings_cli_instant_review", new Rect(476, 1275, 510, 1316), true, new Rect(7, 4, 41, 45), new Point(48, 48), this.mSize));
        this.mAtlasMap.put(279,
                new AtlasData("ic_settings_gesture_capture", new Rect(427, 1135, 471, 1181), true, new Rect(3, 1, 47, 47), new Point(48, 48), this.mSize));
        this.mAtlasMap.put(280,
                new AtlasData("ic_settings_google_lens", new Rect(348, 2546, 386, 2584), true, new Rect(5, 5, 43, 43), new Point(48, 48), this.mSize));
        this.mAtlasMap.put(281,
                new AtlasData("ic_settings_grid", new Rect(337, 1885, 379, 1927), true, new Rect(3, 3, 45, 45), new Point(48, 48), this.mSize));
        this.mAtlasMap.put(282,
                new AtlasData("ic_settings_hasselblad", new Rect(151, 419, 180, 441), true, new Rect(1, 5, 30, 27), new Point(32, 32), this.mSize));
        this.mAtlasMap.put(283,
                new AtlasData("ic_settings_hdr", new Rect(292, 2809, 334, 2829), true, new Rect(3, 14, 45, 34), new Point(48, 48), this.mSize));
        this.mAtlasMap.put(284,
                new AtlasData("ic_settings_info", new Rect(467, 1936, 510, 1978), true, new Rect(2, 3, 45, 45), new Point(48, 48), this.mSize));
        // A thin 46x14 source in a 48x48 box at (1,17,47,31): 1 pixel on each side horizontally,
        // 17 above and 48 - 31 = 17 below.
        this.mAtlasMap.put(285,
                new AtlasData("ic_settings_leveler", new Rect(272, 1895, 318, 1909), true, new Rect(1, 17, 47, 31), new Point(48, 48), this.mSize));
        this.mAtlasMap.put(286,
                new AtlasData("ic_settings_location", new Rect(480, 2244, 510, 2286), true, new Rect(9, 3, 39, 45), new Point(48, 48), this.mSize));
        this.mAtlasMap.put(287,
                new AtlasData("ic_settings_postcap_review", new Rect(467, 993, 510, 1036), true, new Rect(3, 2, 46, 45), new Point(48, 48), this.mSize));
        this.mAtlasMap.put(288,
                new AtlasData("ic_settings_power_btn", new Rect(476, 1135, 510, 1177), true, new Rect(11, 3, 45, 45), new Point(48, 48), this.mSize));
        this.mAtlasMap.put(289,
                new AtlasData("ic_settings_radio_off", new Rect(385, 2156, 427, 2198), true, new Rect(3, 3, 45, 45), new Point(48, 48), this.mSize));
        this.mAtlasMap.put(290,
                new AtlasData("ic_settings_radio_on", new Rect(384, 2062, 427, 2104), true, new Rect(2, 3, 45, 45), new Point(48, 48), this.mSize));
        this.mAtlasMap.put(291,
                new AtlasData("ic_settings_radio_on_disabled", new Rect(380, 2240, 422, 2282), true, new Rect(3, 3, 45, 45), new Point(48, 48), this.mSize));
        this.mAtlasMap.put(292,
                new AtlasData("ic_settings_scene_detect", new Rect(422, 1046, 462, 1086), true, new Rect(5, 3, 45, 43), new Point(48, 48), this.mSize));
        this.mAtlasMap.put(293,
                new AtlasData("ic_settings_selfie_mirror", new Rect(475, 2153, 506, 2195), true, new Rect(9, 3, 40, 45), new Point(48, 48), this.mSize));
        this.mAtlasMap.put(294,
                new AtlasData("ic_settings_size_photo", new Rect(464, 1752, 510, 1790), true, new Rect(1, 5, 47, 43), new Point(48, 48), this.mSize));
        this.mAtlasMap.put(295,
                new AtlasData("ic_settings_size_slowmo", new Rect(467, 2106, 509, 2148), true, new Rect(3, 3, 45, 45), new Point(48, 48), this.mSize));
        this.mAtlasMap.put(296,
                new AtlasData("ic_settings_size_video", new Rect(463, 1520, 510, 1558), true, new Rect(0, 5, 47, 43), new Point(48, 48), this.mSize));
        this.mAtlasMap.put(297,
                new AtlasData("ic_settings_sound", new Rect(391, 2499, 429, 2537), true, new Rect(5, 5, 43, 43), new Point(48, 48), this.mSize));
        this.mAtlasMap.put(298,
                new AtlasData("ic_settings_storage", new Rect(476, 1182, 510, 1224), true, new Rect(7, 3, 41, 45), new Point(48, 48), this.mSize));
        // The smallest boxed entry here: an 18x18 source at (7,7,25,25) in a 32x32 Point, leaving
        // 7 pixels on every side.
        this.mAtlasMap.put(299,
                new AtlasData("ic_settings_tag_new_dot", new Rect(404, 1207, 422, 1225), true, new Rect(7, 7, 25, 25), new Point(32, 32), this.mSize));
        this.mAtlasMap.put(300,
                new AtlasData("ic_settings_tap_anywhere", new Rect(428, 1980, 461, 2018), true, new Rect(8, 5, 41, 43), new Point(48, 48), this.mSize));
        this.mAtlasMap.put(301,
                new AtlasData("ic_settings_twist", new Rect(365, 2309, 396, 2356), true, new Rect(12, 0, 43, 47), new Point(48, 48), this.mSize));
        this.mAtlasMap.put(302,
                new AtlasData("ic_settings_watermark", new Rect(418, 2361, 460, 2403), true, new Rect(3, 3, 45, 45), new Point(48, 48), this.mSize));
        this.mAtlasMap.put(303,
                new AtlasData("ic_settings_zoom_digital", new Rect(391, 2542, 428, 2579), true, new Rect(5, 5, 42, 42), new Point(48, 48), this.mSize));
        this.mAtlasMap.put(304,
                new AtlasData("ic_share", new Rect(337, 1968, 375, 2010), true, new Rect(5, 3, 43, 45), new Point(48, 48), this.mSize));
        this.mAtlasMap.put(305,
                new AtlasData("ic_shutter_sound", new Rect(245, 1092, 293, 1138), true, new Rect(0, 1, 48, 47), new Point(48, 48), this.mSize));
        this.mAtlasMap.put(306,
                new AtlasData("ic_side_bar_exp", new Rect(263, 629, 323, 688), true, new Rect(2, 4, 62, 63), new Point(64, 64), this.mSize));
        this.mAtlasMap.put(307,
                new AtlasData("ic_side_bar_iso", new Rect(231, 2661, 285, 2702), true, new Rect(5, 13, 59, 54), new Point(64, 64), this.mSize));
        this.mAtlasMap.put(308,
                new AtlasData("ic_side_bar_mf", new Rect(363, 976, 417, 1029), true, new Rect(5, 7, 59, 60), new Point(64, 64), this.mSize));
        this.mAtlasMap.put(309,
                new AtlasData("ic_side_bar_shutter", new Rect(363, 1034, 417, 1087), true, new Rect(5, 7, 59, 60), new Point(64, 64), this.mSize));
        this.mAtlasMap.put(310,
                new AtlasData("ic_side_bar_wb", new Rect(317, 2886, 369, 2927), true, new Rect(6, 13, 58, 54), new Point(64, 64), this.mSize));
        // Keys 311 and 312 share a 114x114 Point. Key 311 is 58x76 at (28,19,86,95). Key 312 is
        // 81x107 at (11,5,92,112), which leaves only 2 pixels at the bottom.
        this.mAtlasMap.put(311,
                new AtlasData("ic_sports_normal_57dp", new Rect(183, 1296, 241, 1372), true, new Rect(28, 19, 86, 95), new Point(114, 114), this.mSize));
        this.mAtlasMap.put(312,
                new AtlasData("ic_sports_selected_57dp", new Rect(185, 236, 266, 343), true, new Rect(11, 5, 92, 112), new Point(114, 114), this.mSize));
        this.mAtlasMap.put(313,
                new AtlasData("ic_storage", new Rect(360, 1420, 398, 1466), true, new Rect(5, 1, 43, 47), new Point(48, 48), this.mSize));
        this.mAtlasMap.put(314,
                new AtlasData("ic_suggestion_lens", new Rect(384, 1906, 416, 1938), true, new Rect(2, 2, 34, 34), new Point(36, 36), this.mSize));
        this.mAtlasMap.put(315,
                new AtlasData("ic_suggestion_lowlight", new Rect(433, 2558, 460, 2590), true, new Rect(3, 2, 30, 34), new Point(36, 36), this.mSize));
        // Unlike its neighbours 314, 315 and 317, which sit inside 36x36 Points with true flags,
        // this 36x36 source fills its Point and has a false flag.
        this.mAtlasMap.put(316,
                new AtlasData("ic_suggestion_macro", new Rect(465, 2535, 501, 2571), false, new Rect(0, 0, 36, 36), new Point(36, 36), this.mSize));
        this.mAtlasMap.put(317,
                new AtlasData("ic_suggestion_portrait", new Rect(463, 2712, 493, 2742), true, new Rect(3, 3, 33, 33), new Point(36, 36), this.mSize));
        // Keys 318 and 320 share a 43x48 size and the second Rect (10,7,53,55) in 64x64, and
        // differ only in source x (332 versus 284). Keys 319 and 321 likewise share 38x44 at
        // (13,9,51,53).
        this.mAtlasMap.put(318,
                new AtlasData("ic_timer_3s", new Rect(332, 2256, 375, 2304), true, new Rect(10, 7, 53, 55), new Point(64, 64), this.mSize));
        this.mAtlasMap.put(319,
                new AtlasData("ic_timer_3s_selected", new Rect(368, 1709, 406, 1753), true, new Rect(13, 9, 51, 53), new Point(64, 64), this.mSize));
        this.mAtlasMap.put(320,
                new AtlasData("ic_timer_10s", new Rect(284, 2256, 327, 2304), true, new Rect(10, 7, 53, 55), new Point(64, 64), this.mSize));
        this.mAtlasMap.put(321,
                new AtlasData("ic_timer_10s_selected", new Rect(368, 1660, 406, 1704), true, new Rect(13, 9, 51, 53), new Point(64, 64), this.mSize));
        this.mAtlasMap.put(322,
                new AtlasData("ic_timer_off", new Rect(272, 1681, 317, 1731), true, new Rect(8, 7, 53, 57), new Point(64, 64), this.mSize));
        this.mAtlasMap.put(323,
                new AtlasData("ic_timer_off_selected", new Rect(322, 1660, 363, 1706), true, new Rect(10, 9, 51, 55), new Point(64, 64), this.mSize));
        this.mAtlasMap.put(324,
                new AtlasData("ic_topbar_active_auto", new Rect(178, 2427, 229, 2477), true, new Rect(6, 7, 57, 57), new Point(64, 64), this.mSize));
        this.mAtlasMap.put(325,
                new AtlasData("ic_topbar_active_auto_selected", new Rect(300, 1182, 347, 1228), true, new Rect(8, 9, 55, 55), new Point(64, 64), this.mSize));
        this.mAtlasMap.put(326,
                new AtlasData("ic_topbar_active_off", new Rect(224, 2707, 274, 2758), true, new Rect(7, 7, 57, 58), new Point(64, 64), this.mSize));
        this.mAtlasMap.put(327,
                new AtlasData("ic_topbar_active_off_selected", new Rect(352, 1182, 399, 1228), true, new Rect(9, 9, 56, 55), new Point(64, 64), this.mSize));
        this.mAtlasMap.put(328,
                new AtlasData("ic_topbar_active_on", new Rect(391, 595, 442, 645), true, new Rect(6, 7, 57, 57), new Point(64, 64), this.mSize));
        this.mAtlasMap.put(329,
                new AtlasData("ic_topbar_active_on_selected", new Rect(297, 1275, 344, 1321), true, new Rect(8, 9, 55, 55), new Point(64, 64), this.mSize));
        this.mAtlasMap.put(330,
                new AtlasData("ic_topbar_auto", new Rect(313, 1566, 359, 1608), true, new Rect(9, 9, 55, 51), new Point(64, 64), this.mSize));
        this.mAtlasMap.put(331,
                new AtlasData("ic_topbar_auto_selected", new Rect(465, 2375, 507, 2413), true, new Rect(11, 11, 53, 49), new Point(64, 64), this.mSize));
        this.mAtlasMap.put(332,
                new AtlasData("ic_topbar_manual", new Rect(313, 1613, 359, 1655), true, new Rect(9, 9, 55, 51), new Point(64, 64), this.mSize));
        this.mAtlasMap.put(333,
                new AtlasData("ic_topbar_manual_selected", new Rect(466, 1983, 509, 2021), true, new Rect(10, 11, 53, 49), new Point(64, 64), this.mSize));
        this.mAtlasMap.put(334,
                new AtlasData("ic_video_standard", new Rect(400, 1280, 422, 1326), true, new Rect(21, 9, 43, 55), new Point(64, 64), this.mSize));
        this.mAtlasMap.put(335,
                new AtlasData("ic_video_standard_tap", new Rect(489, 127, 508, 169), true, new Rect(22, 11, 41, 53), new Point(64, 64), this.mSize));
        this.mAtlasMap.put(336,
                new AtlasData("ic_video_stop_xs", new Rect(384, 2109, 427, 2151), true, new Rect(2, 3, 45, 45), new Point(48, 48), this.mSize));
        // Keys 337 and 338 use a 65x64 Point, one pixel wider than the 64x64 Points of keys 339
        // and 340. Here a 35x50 source sits at (15,7,50,57), which leaves 65 - 50 = 15 on the
        // right.
        this.mAtlasMap.put(337,
                new AtlasData("ic_view_full", new Rect(293, 1914, 328, 1964), true, new Rect(15, 7, 50, 57), new Point(65, 64), this.mSize));
        this.mAtlasMap.put(338,
                new AtlasData("ic_view_full_tap", new Rect(309, 1369, 340, 1415), true, new Rect(17, 9, 48, 55), new Point(65, 64), this.mSize));
        this.mAtlasMap.put(339,
                new AtlasData("ic_view_wide", new Rect(293, 1969, 332, 2019), true, new Rect(12, 7, 51, 57), new Point(64, 64), this.mSize));
        this.mAtlasMap.put(340,
                new AtlasData("ic_view_wide_tap", new Rect(378, 2361, 413, 2408), true, new Rect(14, 8, 49, 55), new Point(64, 64), this.mSize));
        // The 39x15 source fills the height of its 46x15 Point. It still has a true flag, because
        // the second Rect (3,0,42,15) leaves 3 pixels on the left and 4 on the right.
        this.mAtlasMap.put(341,
                new AtlasData("ic_wb_auto", new Rect(370, 1805, 409, 1820), true, new Rect(3, 0, 42, 15), new Point(46, 15), this.mSize));
        this.mAtlasMap.put(342,
                new AtlasData("ic_wb_cloud", new Rect(428, 2860, 448, 2876), true, new Rect(0, 2, 20, 18), new Point(20, 20), this.mSize));
        // Keys 343 and 345 are 20x20 with false flags, so they fill their Points. Keys 342 and 344
        // in the same 20x20 box have true flags, because their sources are 20x16 and 18x20.
        this.mAtlasMap.put(343,
                new AtlasData("ic_wb_filament_lamp", new Rect(348, 2589, 368, 2609), false, new Rect(0, 0, 20, 20), new Point(20, 20), this.mSize));
        this.mAtlasMap.put(344,
                new AtlasData("ic_wb_fluorescent", new Rect(404, 1182, 422, 1202), true, new Rect(1, 0, 19, 20), new Point(20, 20), this.mSize));
        this.mAtlasMap.put(345,
                new AtlasData("ic_wb_sun", new Rect(373, 2589, 393, 2609), false, new Rect(0, 0, 20, 20), new Point(20, 20), this.mSize));
        this.mAtlasMap.put(346,
                new AtlasData("ic_wifi", new Rect(323, 2982, 370, 3016), true, new Rect(1, 7, 48, 41), new Point(48, 48), this.mSize));
        // The upright forms at keys 347, 350, 353, 356 and 359 use a 104x122 Point. Here the
        // source is 55x91 at (23,15,78,106), and key 348 holds the 91x55 form in a 122x104 box:
        // width and height swapped.
        this.mAtlasMap.put(347,
                new AtlasData("ic_ws_center", new Rect(127, 1517, 182, 1608), true, new Rect(23, 15, 78, 106), new Point(104, 122), this.mSize));
        // Keys 348 and 349 have the same second Rect (14,23,105,78) and Point 122x104. They differ
        // only in source y: 1236 here and 1176 for key 349, which is 60 rows apart for a 55-row
        // image.
        this.mAtlasMap.put(348,
                new AtlasData("ic_ws_center_90", new Rect(149, 1236, 240, 1291), true, new Rect(14, 23, 105, 78), new Point(122, 104), this.mSize));
        this.mAtlasMap.put(349,
                new AtlasData("ic_ws_center_270", new Rect(149, 1176, 240, 1231), true, new Rect(14, 23, 105, 78), new Point(122, 104), this.mSize));
        this.mAtlasMap.put(350,
                new AtlasData("ic_ws_down", new Rect(127, 1311, 178, 1409), true, new Rect(25, 5, 76, 103), new Point(104, 122), this.mSize));
        this.mAtlasMap.put(351,
                new AtlasData("ic_ws_down_90", new Rect(151, 1064, 240, 1138), true, new Rect(17, 14, 106, 88), new Point(122, 104), this.mSize));
        // Key 352 uses a 122x103 Point, one row less than key 351's 122x104. Keys 355, 358 and 361
        // also use 122x103, while keys 354, 357 and 360 use 122x104.
        this.mAtlasMap.put(352,
                new AtlasData("ic_ws_down_270", new Rect(151, 985, 240, 1059), true, new Rect(15, 13, 104, 87), new Point(122, 103), this.mSize));
        this.mAtlasMap.put(353,
                new AtlasData("ic_ws_left", new Rect(379, 239, 453, 328), true, new Rect(26, 18, 100, 107), new Point(104, 122), this.mSize));
        this.mAtlasMap.put(354,
                new AtlasData("ic_ws_left_90", new Rect(385, 127, 484, 178), true, new Rect(11, 24, 110, 75), new Point(122, 104), this.mSize));
        this.mAtlasMap.put(355,
                new AtlasData("ic_ws_left_270", new Rect(381, 183, 479, 234), true, new Rect(20, 25, 118, 76), new Point(122, 103), this.mSize));
        this.mAtlasMap.put(356,
                new AtlasData("ic_ws_right", new Rect(378, 333, 452, 422), true, new Rect(1, 18, 75, 107), new Point(104, 122), this.mSize));
        this.mAtlasMap.put(357,
                new AtlasData("ic_ws_right_90", new Rect(75, 2427, 173, 2477), true, new Rect(12, 27, 110, 77), new Point(122, 104), this.mSize));
        this.mAtlasMap.put(358,
                new AtlasData("ic_ws_right_270", new Rect(121, 2707, 219, 2758), true, new Rect(6, 23, 104, 74), new Point(122, 103), this.mSize));
        this.mAtlasMap.put(359,
                new AtlasData("ic_ws_up", new Rect(127, 1414, 178, 1512), true, new Rect(25, 23, 76, 121), new Point(104, 122), this.mSize));
        this.mAtlasMap.put(360,
                new AtlasData("ic_ws_up_90", new Rect(151, 905, 240, 980), true, new Rect(16, 13, 105, 88), new Point(122, 104), this.mSize));
        this.mAtlasMap.put(361,
                new AtlasData("ic_ws_up_270", new Rect(151, 825, 240, 900), true, new Rect(17, 12, 106, 87), new Point(122, 103), this.mSize));
        // The source is 26x10 at (15,23,41,33) in a 56x56 box: 15 pixels on each side
        // horizontally, 23 above, and 56 - 33 = 23 below. Key 363 is 26x26 at (15,15,41,41).
        this.mAtlasMap.put(362,
                new AtlasData("ic_zoom_minus", new Rect(149, 1296, 175, 1306), true, new Rect(15, 23, 41, 33), new Point(56, 56), this.mSize));
        this.mAtlasMap.put(363,
                new AtlasData("ic_zoom_plus", new Rect(237, 2990, 263, 3016), true, new Rect(15, 15, 41, 41), new Point(56, 56), this.mSize));
        this.mAtlasMap.put(364,
                new AtlasData("img_gallery_empty", new Rect(119, 2763, 199, 2843), false, new Rect(0, 0, 80, 80), new Point(80, 80), this.mSize));
        // Keys 365 to 370 share a 30x30 Point. Only key 366 has a false flag with a full 30x30
        // source. The others are narrower or shorter, for example 23x30 at (2,0,25,30) for key
        // 370.
        this.mAtlasMap.put(365,
                new AtlasData("ind_scene_auto", new Rect(435, 2828, 461, 2852), true, new Rect(2, 2, 28, 26), new Point(30, 30), this.mSize));
        this.mAtlasMap.put(366,
                new AtlasData("ind_scene_backlight", new Rect(468, 2747, 498, 2777), false, new Rect(0, 0, 30, 30), new Point(30, 30), this.mSize));
        this.mAtlasMap.put(367,
                new AtlasData("ind_scene_day_landscape", new Rect(202, 2990, 232, 3016), true, new Rect(0, 1, 30, 27), new Point(30, 30), this.mSize));
        this.mAtlasMap.put(368,
                new AtlasData("ind_scene_night_landscape", new Rect(334, 2227, 364, 2251), true, new Rect(0, 3, 30, 27), new Point(30, 30), this.mSize));
        this.mAtlasMap.put(369,
                new AtlasData("ind_scene_night_portrait", new Rect(398, 2584, 428, 2613), true, new Rect(0, 1, 30, 30), new Point(30, 30), this.mSize));
        this.mAtlasMap.put(370,
                new AtlasData("ind_scene_sport_mode", new Rect(470, 2850, 493, 2880), true, new Rect(2, 0, 25, 30), new Point(30, 30), this.mSize));
        // Keys 371 and 372 are 114x114 with false flags, stacked at x 2 to 116 with tops at 2482
        // and 2601. The step is 119: 114 plus a 5-pixel gap.
        this.mAtlasMap.put(371,
                new AtlasData("pic_bw_jpeg_57dp", new Rect(2, 2482, 116, 2596), false, new Rect(0, 0, 114, 114), new Point(114, 114), this.mSize));
        this.mAtlasMap.put(372,
                new AtlasData("pic_color_jpeg_57dp", new Rect(2, 2601, 116, 2715), false, new Rect(0, 0, 114, 114), new Point(114, 114), this.mSize));
        // A 142x142 square at (2,1164) fills its Point. Key 374 below is 87x100, also with a false
        // flag, so the second Rect matches its non-square Point exactly.
        this.mAtlasMap.put(373,
                new AtlasData("placeholder_empty", new Rect(2, 1164, 144, 1306), false, new Rect(0, 0, 142, 142), new Point(142, 142), this.mSize));
        this.mAtlasMap.put(374,
                new AtlasData("placeholder_locked", new Rect(286, 333, 373, 433), false, new Rect(0, 0, 87, 100), new Point(87, 100), this.mSize));
        // The source is 178x178 at (45,45,223,223) in a 268x268 Point, giving 45 pixels on every
        // side (268 - 223 = 45). This is the largest Point in the table.
        this.mAtlasMap.put(375,
                new AtlasData("rec_overlay", new Rect(2, 236, 180, 414), true, new Rect(45, 45, 223, 223), new Point(268, 268), this.mSize));
        // The source is 140x72. Inside a 224x224 Point at (42,85,182,157), that gives 42 pixels
        // left and right, 85 on top and 224 - 157 = 67 at the bottom.
        this.mAtlasMap.put(376,
                new AtlasData("rotate_360_arrows", new Rect(236, 151, 376, 223), true, new Rect(42, 85, 182, 157), new Point(224, 224), this.mSize));
        // A tall 68x167 source at (78,30,146,197) in a 224x225 Point: 78 pixels on each side
        // horizontally, 30 on top and 28 at the bottom. Its height is one more than the 224x224 of
        // key 376.
        this.mAtlasMap.put(377,
                new AtlasData("rotate_360_device", new Rect(2, 2310, 70, 2477), true, new Rect(78, 30, 146, 197), new Point(224, 225), this.mSize));
        this.mAtlasMap.put(378,
                new AtlasData("rt_arrow_yellow", new Rect(432, 2067, 456, 2105), false, new Rect(0, 0, 24, 38), new Point(24, 38), this.mSize));
        // Keys 379 to 382 share a 112x96 Point. Key 379 is 76x47 at (16,25,92,72), and key 380 is
        // 76x46 at (16,26,92,72), so both end at the same bottom edge.
        this.mAtlasMap.put(379,
                new AtlasData("switch_off", new Rect(378, 427, 454, 474), true, new Rect(16, 25, 92, 72), new Point(112, 96), this.mSize));
        this.mAtlasMap.put(380,
                new AtlasData("switch_off_disabled", new Rect(375, 479, 451, 525), true, new Rect(16, 26, 92, 72), new Point(112, 96), this.mSize));
        this.mAtlasMap.put(381,
                new AtlasData("switch_on", new Rect(192, 2309, 271, 2357), true, new Rect(17, 25, 96, 73), new Point(112, 96), this.mSize));
        this.mAtlasMap.put(382,
                new AtlasData("switch_on_disabled", new Rect(204, 2834, 280, 2880), true, new Rect(20, 26, 96, 72), new Point(112, 96), this.mSize));
        this.mAtlasMap.put(383,
                new AtlasData("vf_minimap", new Rect(342, 2015, 375, 2056), true, new Rect(7, 5, 40, 46), new Point(48, 48), this.mSize));
        this.mAtlasMap.put(384,
                new AtlasData("vf_spherical", new Rect(415, 2932, 460, 2977), true, new Rect(1, 3, 46, 48), new Point(48, 48), this.mSize));
        // Last entry, key 385. Its 32x42 source sits at (8,4,40,46) in a 48x48 box, leaving 8
        // pixels on each side horizontally and 4 above, with 48 - 46 = 2 below. New images
        // continue from key 386.
        this.mAtlasMap.put(385,
                new AtlasData("vf_split_screen", new Rect(384, 1471, 416, 1513), true, new Rect(8, 4, 40, 46), new Point(48, 48), this.mSize));
    }
}
