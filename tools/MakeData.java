// Writes every data file the game loads into src/main/resources, from the tables below only:
// /s.bin (strings and dialogs), /a.bin (resource table and SpriteSheet records), the .i
// animations, the .n and logo PNGs (blank placeholders: one flat colour per file), /c.bin and
// /p0.bin../p11.bin (stages), /smallmap.bin (minimap) and the MIDI placeholders.
// Run from the project root:  java tools/MakeData.java
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * All data passes through static methods with no shared mutable state besides the output folder,
 * so main's order matters only for which files exist if a step throws; the tables here decide
 * every byte that is written.
 */
public class MakeData {
    /**
     * A relative path, resolved against the working directory, which is why the tool must be
     * started from the project root.
     */
    static final File OUT = new File("src/main/resources");

    public static void main(String[] args) throws IOException {
        // An existing folder makes mkdirs return false, which is ignored; if the folder cannot be
        // created, the first FileOutputStream in write throws instead.
        OUT.mkdirs();
        writeStrings();
        writeAnimations();
        // writeSheets builds its own Level objects through level(n) rather than sharing those of
        // writeLevels, so any change to level() changes both a.bin's masks and the stage files.
        writeSheets();
        writeImages();
        writeLevels();
        writeMinimap();
        for (String name : new String[] {"1.mid", "2.mid", "3.mid", "b0.mid"}) {
            // Four files receive the same bytes, since midi() returns a fresh copy of one fixed
            // sequence each time.
            write(name, midi());
        }
    }

    // ---------------------------------------------------------------- strings

    static final String[] STRINGS = new String[196];
    static {
        // Index/text pairs; an index listed twice keeps its later text, and one of 196 or above
        // would make the class fail to initialise with an ArrayIndexOutOfBoundsException.
        String[][] s = {
            {"0", "按任意键继续"}, {"1", "继续游戏"}, {"2", "开始游戏"}, {"3", "音乐开关"}, {"4", "帮助"},
            {"5", "关于"}, {"6", "退出游戏"}, {"9", "返回主菜单"}, {"12", "音乐"}, {"13", "开"}, {"14", "关"},
            {"16", "开始新游戏将清除存档,确定吗?"}, {"19", "任务"}, {"21", "获得："}, {"22", "任务失败"},
            {"23", "完成任务"}, {"26", "确定"}, {"30", "返回"}, {"31", "生命"},
            {"36", "里昂哈特"}, {"37", "弗拉特雷"}, {"38", "路西法"}, {"39", "哈拉伯"},
            {"46", "关于本游戏|奥丁之剑|动作角色扮演游戏||美术与数据均为空白占位|按右软键返回"},
            {"52", "帮助||方向键或2/4/6/8键移动|连按两次左右键奔跑|5键或确认键攻击|怒气满后获得天罚,按1键释放|3键打开小地图|右软键:装备|左软键:菜单||"
                + "击败敌人获得经验,经验满后升级。|到达关卡终点即可过关,|有首领的关卡需先击败首领。|在荣誉岛接受已发现的任务。"},
            {"53", "你发现了一个新任务!|前往大地图上的荣誉岛接受任务。"},
            {"54", "是否开启音乐？"}, {"55", "下一级"}, {"56", "级"},
            {"57", "奥丁森林"}, {"58", "法兰尼斯"}, {"59", "黑原"}, {"60", "黑谷"}, {"61", "刚德拉克"}, {"62", "尔镇"},
            {"63", "新原"}, {"64", "大谷"}, {"65", "克拉尼斯"}, {"66", "德拉克镇"}, {"67", "荣誉岛"},
            {"68", "第一章 奥丁森林"}, {"69", "第二章 法兰尼斯"}, {"70", "第三章 黑色原野"}, {"71", "第四章 黑暗山谷"},
            {"72", "第五章 刚德拉克要塞"}, {"73", "第六章 尔镇"}, {"74", "外传 新原"}, {"75", "第七章 大峡谷"},
            {"76", "第八章 克拉尼斯"}, {"77", "终章 德拉克镇"}, {"78", "荣誉岛"},
            {"81", "提示:连按两次方向键可以奔跑。"}, {"82", "提示:怒气满后按1键释放天罚。"},
            {"83", "提示:在荣誉岛可以接受任务。"}, {"84", "提示:装备更好的武器可以提高攻击力。"},
            {"85", "提示:暴击会造成双倍伤害。"}, {"86", "提示:闪避率越高越不容易受伤。"},
            {"87", "提示:按3键打开小地图。"}, {"88", "提示:击败首领后才能通过关卡。"},
            {"89", "提示:升级会恢复全部生命。"}, {"90", "提示:连击越多,评价越高。"},
            {"91", "提示:被敌人包围时要及时移动。"}, {"92", "提示:防御力可以减少受到的伤害。"},
            {"93", "提示:任务有时间限制,要抓紧。"}, {"94", "提示:完成任务可以获得奖励。"},
            {"95", "提示:按左软键打开游戏菜单。"},
            {"96", "生命耗尽!按左软键复活"}, {"97", "分数:"}, {"98", "连击:"}, {"99", "排名:"},
            {"100", "载入中"}, {"101", "结算画面"}, {"102", "击"}, {"103", "最大连击"}, {"104", "剩余生命"},
            {"105", "伤害总量"},
            {"108", "铜戒指"}, {"109", "银戒指"}, {"110", "金戒指"}, {"111", "生命护符"}, {"112", "力量护符"},
            {"113", "守护项链"}, {"114", "疾风项链"}, {"115", "龙之心"}, {"116", "勇者徽章"}, {"117", "灵巧手套"},
            {"118", "狂战士之证"}, {"119", "英雄之证"}, {"120", "发现新任务"}, {"121", "皮甲"}, {"122", "锁子甲"},
            {"123", "铁甲"}, {"124", "钢甲"}, {"125", "秘银甲"}, {"126", "骑士铠甲"}, {"127", "龙鳞铠"},
            {"128", "神圣铠甲"}, {"129", "守护之剑"}, {"130", "长剑"},
            {"131", "朴素的铜戒指,略微提高闪避。"}, {"132", "银制戒指,提高生命与闪避。"},
            {"133", "金制戒指,提高暴击与闪避。"}, {"134", "刻有符文的护符,大幅提高生命。"},
            {"135", "注入力量的护符,提高生命与暴击。"}, {"136", "守护之力,大幅提高生命。"},
            {"137", "如风般轻盈,提高暴击与闪避。"}, {"138", "巨龙的心脏,全面提高能力。"},
            {"139", "勇者的证明,提高生命与防御。"}, {"140", "灵巧的手套,提高闪避。"},
            {"141", "狂战士的证明,提高攻击。"}, {"142", "英雄的证明,全面提高能力。"}, {"143", ""},
            {"144", "简单的皮甲,提高防御。"}, {"145", "锁子甲,提高生命与防御。"}, {"146", "铁制铠甲,攻守兼备。"},
            {"147", "精钢铠甲,大幅提高攻击。"}, {"148", "秘银打造,提高生命与攻击。"},
            {"149", "骑士的铠甲,提高暴击与闪避。"}, {"150", "龙鳞制成,大幅提高攻击。"},
            {"151", "神圣的铠甲,全面提高能力。"}, {"152", "守护之剑,提高防御。"},
            {"153", "锋利的长剑,提高暴击。"}, {"154", "闪避"},
            {"155", "生命"}, {"156", "攻击值"}, {"157", "防御力"}, {"158", "暴击"}, {"159", "闪避率"},
            {"160", "饰品"}, {"161", "盔甲"}, {"162", "武器"},
            {"163", "限时突破"}, {"164", "歼灭战"}, {"165", "疾风"}, {"166", "清剿"}, {"167", "无伤"},
            {"168", "急行军"}, {"169", "完美"},
            {"170", "在5分钟内通过尔镇。|奖励:勇者徽章"}, {"171", "在黑原击败30个以上的敌人。|奖励:灵巧手套"},
            {"172", "在5分钟内通过法兰尼斯。|奖励:天罚强化"}, {"173", "在5分钟内于刚德拉克击败30个敌人。|奖励:开启新关卡"},
            {"174", "在德拉克镇不受伤害、不使用天罚通关。|奖励:狂战士之证"},
            {"175", "在5分钟内通过大谷。|奖励:经验强化"}, {"176", "在克拉尼斯不受任何伤害通关。|奖励:英雄之证"},
            {"183", "怒气满后按1键释放天罚"}, {"184", "按3键打开或关闭小地图"}, {"185", "按5键或确认键攻击"},
            {"186", "按右软键打开装备"}, {"187", "连按两次方向键奔跑"}, {"188", "按上下方向键前后移动"},
            {"189", "尚未发现此任务。"}, {"190", "开启新关卡:新原"}, {"192", "天罚强化"}, {"193", "经验强化"},
            {"194", "此任务已经完成。"},
            {"195", "终章||魔王路西法倒下了,|德拉克镇重获和平。||里昂哈特收起长剑,|踏上了回家的路。||全剧终||感谢游玩"},
        };
        for (String[] e : s) {
            // The index is parsed from the pair's first string, so the table need not be in order
            // and may skip numbers.
            STRINGS[Integer.parseInt(e[0])] = e[1];
        }
        for (int i = 0; i < STRINGS.length; i++) {
            // Unlisted slots must become empty strings because table() passes each entry to
            // writeUTF, which throws a NullPointerException on null.
            if (STRINGS[i] == null) {
                STRINGS[i] = "";
            }
        }
    }

    // dialog lines: char 0 unused, char 1 speaker art (1 hp.n, 2 hb1.n, 3 hb3.n, 4 hb2.n), char 2 layout
    static final String[] TEXTS = {
        "-",
        "-10醒醒,我们已经到了奥丁森林。", "-21森林里到处都是魔物,小心行事。", "-10知道了,我会保护好村子的。",
        "-21向东走就能到达森林的出口。",
        "-20那边的年轻人,你终于醒了。", "-31魔王路西法的军队正在逼近。", "-40拿起武器,跟我来!",
        "-10路西法,你的末日到了!", "-31哼,就凭你也想打败我?",
    };

    static void writeStrings() throws IOException {
        // Both string arrays go into one file: STRINGS as an indexed block, then the dialog lines
        // of TEXTS.
        write("s.bin", table(STRINGS, TEXTS));
    }

    /**
     * Layout: short count, int byte length of the string block, the block itself, then short
     * count, an int 0 and the TEXTS entries, each string as a 2-byte length plus modified UTF-8.
     * An empty string costs 2 bytes and a Chinese character 3, so "开" costs 5.
     */
    static byte[] table(String[] strings, String[] texts) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream b = new DataOutputStream(body);
        for (String s : strings) {
            b.writeUTF(s);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(strings.length);
        // The block's byte size is only known once every string is encoded, hence the separate
        // buffer written ahead of the header.
        out.writeInt(body.size());
        out.write(body.toByteArray());
        out.writeShort(texts.length);
        // The texts block has no byte length; an int 0 fills that position instead.
        out.writeInt(0);
        for (String s : texts) {
            out.writeUTF(s);
        }
        return bytes.toByteArray();
    }

    // ---------------------------------------------------------------- animations

    // sheet index -> .i file, colour (RGB), and how frames sit around their origin
    static final String[] SHEET_FILES = {"pla", "em", "dt", "st", "orc", "bowm", "bs1", "nc", "nc3", "bkulou", "bs3", "bs2",
        "s1_e", "s2_e", "s3_e", "lcd", "inst", "fo", "fo2", "isw", "nsw", "spsk", "it", "it1", "s1_o", "bma", null, "sa", "nm", "font", "igu"};
    /**
     * Parallel to SHEET_FILES, index for index (31 entries); entry 26 is 0 because that sheet has
     * no .i file to colour.
     */
    static final int[] SHEET_COLOURS = {0x3070f0, 0xc03030, 0xa04080, 0x808030, 0x30a040, 0xc08030, 0x901010, 0x40c0c0, 0x60a0e0,
        0xb0b0b0, 0x600090, 0x303030, 0x507040, 0x706050, 0x406070, 0xe0e0f0, 0x909060, 0xa06060, 0x60a060, 0x6060a0, 0xa0a060,
        0xf0f0f0, 0xf0c000, 0xf0a040, 0x807060, 0xd07030, 0, 0x70d0d0, 0xffffff, 0xffffff, 0xc08040};
    // character frames: stand, walk, strike, hurt, down, skill (feet at the origin)
    static final int[][] BODY = {{32, 56}, {34, 54}, {50, 56}, {30, 52}, {56, 18}, {70, 62}};

    /**
     * Sizes from here feed both the .i file and the a.bin record of the same sheet, so frame
     * counts stay equal in both. Sheets 0–11 get the six BODY frames: at scale 3 (sheets 6, 10 and
     * 11) stand becomes 32*3/2 by 56*3/2 = 48x84 and walk 51x81, while scale 2 leaves them
     * unchanged.
     */
    static int[][] frameSizes(int sheet) {
        List<int[]> f = new ArrayList<>();
        if (sheet < 12) {
            int scale = sheet == 6 || sheet == 10 || sheet == 11 ? 3 : 2;
            for (int[] b : BODY) {
                f.add(new int[] {b[0] * scale / 2, b[1] * scale / 2});
            }
        } else if (sheet == 15) {
            f.add(new int[] {60, 24});
            f.add(new int[] {80, 30});
        } else if (sheet == 21) {
            // Three frames growing from 3x3 to 5x5.
            for (int i = 0; i < 3; i++) {
                f.add(new int[] {3 + i, 3 + i});
            }
        } else if (sheet == 22) {
            f.add(new int[] {14, 20});
            f.add(new int[] {14, 24});
        } else if (sheet == 23) {
            for (int i = 0; i < 24; i++) {
                f.add(new int[] {20, 20});
            }
        } else if (sheet == 25) {
            for (int i = 0; i < 17; i++) {
                f.add(new int[] {12, 12});
            }
        } else if (sheet == 28) {
            for (int i = 0; i < 84; i++) {
                // 84 frames: 50–69 are 12x16, 70, 82 and 83 are 30x12, and every other frame is
                // 8x11.
                f.add(i >= 50 && i < 70 ? new int[] {12, 16} : i == 70 || i == 82 || i == 83 ? new int[] {30, 12} : new int[] {8, 11});
            }
        } else if (sheet == 29) {
            for (int i = 0; i < 195; i++) {
                // 195 frames: 141 is 6x12, 181–190 are 7x11, 191–194 are 10x12 and the rest 12x12.
                f.add(i == 141 ? new int[] {6, 12} : i >= 181 && i <= 190 ? new int[] {7, 11} : i > 190 ? new int[] {10, 12} : new int[] {12, 12});
            }
        } else if (sheet == 30) {
            for (int i = 0; i < 82; i++) {
                f.add(iguSize(i));
            }
        } else {
            // Any sheet not named above, sheet 26 included, gets a single 16x16 frame; a.bin
            // replaces sheet 26's sizes with EF_FRAMES.
            f.add(new int[] {16, 16});
        }
        return f.toArray(new int[0][]);
    }

    static int[] iguSize(int i) {
        // The checks run in order, so the first match wins; numbers no check covers (3, 4, 15–19,
        // 21, 22, 31, 38–41 and others) fall through to 12x12. Every width stays at or below 255,
        // which the byte fields in animation() require.
        if (i == 0) return new int[] {140, 20};
        if (i == 1) return new int[] {6, 6};
        if (i == 2) return new int[] {8, 8};
        if (i == 5) return new int[] {50, 23};
        if (i == 6 || i == 7) return new int[] {200, 6};
        if (i == 8) return new int[] {60, 60};
        if (i == 9) return new int[] {70, 18};
        if (i >= 10 && i <= 13) return new int[] {40, 40};
        if (i == 14) return new int[] {4, 4};
        if (i == 20) return new int[] {80, 24};
        if (i >= 23 && i <= 27) return new int[] {16, 16};
        if (i == 28 || i == 29 || i == 81) return new int[] {24, 24};
        if (i == 30) return new int[] {8, 8};
        if (i >= 32 && i <= 36) return new int[] {120, 8};
        if (i == 37) return new int[] {100, 30};
        if (i >= 42 && i <= 55) return new int[] {24, 24};
        if (i == 56) return new int[] {80, 16};
        if (i == 57 || i == 58) return new int[] {20, 20};
        if (i >= 59 && i <= 61) return new int[] {8, 12};
        if (i == 62 || i == 63) return new int[] {6, 6};
        if (i == 64) return new int[] {220, 30};
        if (i == 72) return new int[] {88, 35};
        if (i >= 65 && i <= 71) return new int[] {20, 20};
        if (i == 73 || i == 74) return new int[] {200, 4};
        if (i == 77) return new int[] {85, 12};
        return new int[] {12, 12};
    }

    // where a frame's top-left lies from its origin: feet, centred, right-aligned or top-left
    static int[] origin(int sheet, int frame, int w, int h) {
        // Feet: for a 32x56 frame the top-left lies at (-16, -56), putting the origin at the
        // bottom centre; odd widths round toward zero, so 51 gives -25.
        if (sheet < 15 || sheet == 16 || sheet == 17 || sheet == 18 || sheet == 19 || sheet == 20 || sheet == 22 || sheet == 24 || sheet == 27) {
            return new int[] {-w / 2, -h};
        }
        if (sheet == 25 || sheet == 21) {
            // Centred on both axes, as for the spark and effect frames of sheets 21 and 25.
            return new int[] {-w / 2, -h / 2};
        }
        if (sheet == 30) {
            // Frames 3 and 22 are tested before the centred group, so their origin sits at the
            // top-right corner.
            if (frame == 3 || frame == 22) {
                return new int[] {-w, 0};
            }
            if (frame == 6 || frame == 7 || frame >= 14 && frame <= 19 || frame >= 23 && frame <= 27 || frame >= 32 && frame <= 40
                    || frame == 73 || frame == 74) {
                // Centred horizontally with the top at the origin; frame 7 alone also sits above
                // the origin.
                return new int[] {-w / 2, frame == 7 ? -h : 0};
            }
        }
        // Sheets 15, 23, 26, 28, 29 and the remaining frames of sheet 30 draw with their top-left
        // at the origin.
        return new int[] {0, 0};
    }

    static void writeAnimations() throws IOException {
        for (int sheet = 0; sheet < SHEET_FILES.length; sheet++) {
            if (SHEET_FILES[sheet] != null) {
                // Only sheet 0 carries three palettes, each a different blue; every other sheet
                // has one palette from SHEET_COLOURS.
                int[] colours = sheet == 0 ? new int[] {0x3070f0, 0x30b0f0, 0x8050f0} : new int[] {SHEET_COLOURS[sheet]};
                // Sheets 28 and 29 are the glyph sheets, whose frames get the clear last column
                // and row.
                write(SHEET_FILES[sheet] + ".i", animation(frameSizes(sheet), colours, sheet == 28 || sheet == 29));
            }
        }
        // tile sets: frame 0 ground or wall, frame 1 marker
        int[] tileColours = {0x4a7a3a, 0x6a4a2a, 0x5a5a6a, 0x3a3a4a, 0x8a7a5a, 0x5a3a2a};
        for (int t = 1; t <= 6; t++) {
            // t runs 1..6 for the file names while tileColours is indexed from 0, hence t - 1.
            write("tl" + t + ".i", animation(new int[][] {{16, 16}, {16, 16}}, new int[] {tileColours[t - 1]}, false));
        }
    }

    // run-length frames (flags 0x80000: size table), 2 colours: 0 transparent, 1 the file's colour;
    // a glyph keeps its last column and row clear so that text shows its letters apart
    static byte[] animation(int[][] sizes, int[] colours, boolean glyphs) throws IOException {
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        int[] lengths = new int[sizes.length];
        for (int f = 0; f < sizes.length; f++) {
            int w = sizes[f][0], h = sizes[f][1];
            int[] index = new int[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    // For a 12x12 glyph this clears x = 11 in every row and all of row 11.
                    index[y * w + x] = glyphs && (x == w - 1 || y == h - 1) ? 0 : 1;
                }
            }
            for (int p = 0; p < index.length; ) {
                int run = 1;
                // A run ends at a colour change or at 128 pixels, so the byte (run - 1) << 1 |
                // colour never exceeds 255. Runs also continue across row ends: a plain 16x16
                // frame of 256 pixels becomes two bytes, 255 and 255.
                while (p + run < index.length && index[p + run] == index[p] && run < 128) {
                    run++;
                }
                pixels.write((run - 1) << 1 | index[p]);
                // Counts bytes, not pixels, for each frame. A 12x12 glyph needs 22: rows 0–9 give
                // two runs each, then row 10's eleven set pixels and a 13-pixel clear run that
                // joins row 10's last pixel to all of row 11.
                lengths[f]++;
                p += run;
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(0x80000);
        out.writeByte(1);
        // Total byte count of all frames' runs, written before them so the reader knows how much
        // run data follows.
        out.writeInt(pixels.size());
        out.writeByte(colours.length);
        // Two colours in every palette, matching the single colour bit in each run byte.
        out.writeShort(2);
        for (int c : colours) {
            // Colour 0 is written as 0, the transparent entry.
            out.writeShort(0);
            // Packs 24-bit RGB into 16-bit ARGB with 4 bits per channel and full alpha, keeping
            // each channel's top nibble: 0x3070f0 gives 3, 7 and f, so 0xf37f.
            out.writeShort(0xf000 | (c >> 20 & 0xf) << 8 | (c >> 12 & 0xf) << 4 | c >> 4 & 0xf);
        }
        out.write(pixels.toByteArray());
        out.writeShort(sizes.length);
        for (int[] s : sizes) {
            // writeByte keeps only the low 8 bits, so a side above 255 would wrap; frameSizes
            // stays within that.
            out.writeByte(s[0]);
            out.writeByte(s[1]);
        }
        for (int n : lengths) {
            // The per-frame count is stored in one byte. The check runs after every frame is
            // encoded, so a failing sheet throws out of main before its .i file is written.
            if (n > 255) {
                throw new IllegalStateException("frame too long");
            }
            out.writeByte(n);
        }
        return bytes.toByteArray();
    }

    // ---------------------------------------------------------------- /a.bin (SpriteSheet)

    static final int[][] EF_FRAMES = new int[44][];
    static {
        for (int i = 0; i < 44; i++) {
            // 44 frames: 17–24 are 16x16, 25–27 are 24x24, 42 and 43 are 30x30, and all others
            // 8x8.
            EF_FRAMES[i] = i >= 17 && i <= 24 ? new int[] {16, 16} : i >= 25 && i <= 27 ? new int[] {24, 24} : i == 42 || i == 43 ? new int[] {30, 30} : new int[] {8, 8};
        }
    }

    static void writeSheets() throws IOException {
        long[] masks = new long[31];
        for (int i = 0; i < 31; i++) {
            // 0xfff sets one bit for each stage 0–11, so by default a sheet is marked for every
            // stage.
            masks[i] = 0xfff;
        }
        for (int k = 1; k < 12; k++) {
            // Sheets 1–11 and 16 start with no stages and get bits only from the actors below;
            // sheet 0 keeps all twelve.
            masks[k] = 0;
        }
        masks[16] = 0;
        for (int level = 0; level < 12; level++) {
            for (int[] a : level(level).actors) {
                if (a[0] < 12) {
                    // An actor's kind is used as its sheet index. Kind 1 appears in stages 0, 1,
                    // 7, 9 and 11, giving 1+2+128+512+2048 = 0xa83. In stage 9 only kinds 1–5 are
                    // reached, because (g + i) % 6 never passes 4 with four groups of two.
                    masks[a[0]] |= 1L << level;
                }
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(31);
        for (long m : masks) {
            out.writeByte(0);
            // Each sheet gets a zero byte followed by its mask as an 8-byte long.
            out.writeLong(m);
        }
        for (int sheet = 0; sheet < 31; sheet++) {
            byte[] record = sheetRecord(sheet);
            // A short length before each record lets a reader skip a sheet without parsing it.
            out.writeShort(record.length);
            out.write(record);
        }
        write("a.bin", bytes.toByteArray());
    }

    static byte[] sheetRecord(int sheet) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Only sheet 26 takes its sizes from EF_FRAMES; it also alone writes a rectangle table of
        // x, y, width and height per frame, with x and y always 0.
        int[][] sizes = sheet == 26 ? EF_FRAMES : frameSizes(sheet);
        if (sheet == 26) {
            out.writeByte(sizes.length);
            for (int[] s : sizes) {
                out.writeShort(0);
                out.writeShort(0);
                out.writeShort(s[0]);
                out.writeShort(s[1]);
            }
        } else {
            out.writeByte(0);
        }
        out.writeShort(sizes.length);
        for (int f = 0; f < sizes.length; f++) {
            int[] o = origin(sheet, f, sizes[f][0], sizes[f][1]);
            // Every frame entry has the same shape: a 1, the frame's own index, then the origin
            // offset as two signed shorts.
            out.writeByte(1);
            out.writeByte(f);
            out.writeShort(o[0]);
            out.writeShort(o[1]);
        }
        int[][] sequences;
        if (sheet < 12) {
            // Each sequence is a flat list of value pairs; {1, 4, 0, 4} is written as the pair
            // count 2 followed by the bytes 1, 4, 0, 4.
            sequences = new int[][] {{0, 10}, {1, 4, 0, 4}, {2, 8}, {3, 8}, {4, 30}, {5, 14}};
        } else if (sheet == 22) {
            // Nine sequences: seven repeat frame 0, and the last two alternate frames 0 and 1 in
            // opposite order.
            sequences = new int[][] {{0, 10}, {0, 10}, {0, 10}, {0, 10}, {0, 10}, {0, 10}, {0, 10}, {0, 6, 1, 6}, {1, 3, 0, 3}};
        } else if (sheet == 21 || sheet == 25 || sheet == 15) {
            sequences = new int[][] {{0, 10}};
        } else if (sizes.length == 1) {
            // Sheet 21 has three frames but still gets one sequence, on frame 0 only; multi-frame
            // sheets such as 23, 26, 28, 29 and 30 fall through to no sequences at all.
            sequences = new int[][] {{0, 10}};
        } else {
            sequences = new int[0][];
        }
        out.writeByte(sequences.length);
        for (int[] s : sequences) {
            out.writeByte(s.length / 2);
            for (int v : s) {
                out.writeByte(v);
            }
        }
        return bytes.toByteArray();
    }

    // ---------------------------------------------------------------- images

    static void writeImages() throws IOException {
        image("logo.png", 160, 80, 0x2050a0);
        image("logo1.png", 160, 80, 0xa02020);
        image("logo2.png", 160, 80, 0x20a040);
        image("bm.n", 240, 320, 0x305070);
        image("menubar.n", 100, 24, 0x804020);
        image("spc.n", 100, 50, 0xd0a030);
        image("cr.n", 8, 8, 0x808080);
        image("spt.n", 240, 40, 0x503020);
        image("sc1.n", 80, 30, 0xe0e8f0);
        image("hp.n", 90, 130, 0x3070f0);
        image("hb1.n", 90, 130, 0x40c0c0);
        image("hb2.n", 90, 130, 0x600090);
        image("hb3.n", 90, 130, 0x60a0e0);
        image("fl.n", 120, 160, 0xf0f0a0);
        image("ef.n", 32, 32, 0xf0e060);
    }

    static void image(String name, int w, int h, int rgb) throws IOException {
        // TYPE_INT_RGB has no alpha channel, so every placeholder is fully opaque.
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                img.setRGB(x, y, rgb);
            }
        }
        // The format is fixed to PNG whatever the file name, so the .n files are PNG data too.
        ImageIO.write(img, "png", new File(OUT, name));
    }

    // ---------------------------------------------------------------- stages

    static final int PLAYER = 0, ENEMY = 0, BOSS = 1, LAST_BOSS = 2, FRIEND = 3;
    static final int TRIGGER = 0, LIMIT = 1, END = 2, MISSION = 3, HINT = 4;
    static final int ALWAYS = 0x18, IN_VIEW = 0x28, BY_EVENT = 0x08;

    static class Level {
        int width;
        List<int[]> actors = new ArrayList<>(); // kind, action, flags, x, y, rect l, t, r, b, stats 0..8
        List<int[][]> cutscenes = new ArrayList<>(); // {length}, then per actor {id, frame, action, x, y, left, ...}

        /**
         * rect must hold at least four values or arraycopy throws; stats beyond nine are ignored
         * and missing ones become 0. The returned index is the actor's id, which cutscene paths
         * and trigger stats refer to.
         */
        int add(int kind, int action, int flags, int x, int y, int[] rect, int... stats) {
            int[] a = new int[18];
            a[0] = kind;
            a[1] = action;
            a[2] = flags;
            a[3] = x;
            a[4] = y;
            System.arraycopy(rect, 0, a, 5, 4);
            for (int i = 0; i < 9; i++) {
                a[9 + i] = i < stats.length ? stats[i] : 0;
            }
            actors.add(a);
            return actors.size() - 1;
        }

        int character(int kind, int x, int y, int hp, int attack, int armour, int role) {
            // Stats slot 1 takes hp, 5 attack, 6 armour and 7 role. The rectangle spans 40 px to
            // each side of x and y from 150 to 320; friends get BY_EVENT, others IN_VIEW.
            return add(kind, 0, role == FRIEND ? BY_EVENT : IN_VIEW, x, y, new int[] {x - 40, 150, x + 40, 320}, 0, hp, 0, 0, 0, attack, armour, role, 0);
        }

        int object(int action, int x, int... stats) {
            // Objects are kind 17 at y 250 with an empty rectangle; stats pass through unchanged.
            return add(17, action, ALWAYS, x, 250, new int[] {0, 0, 0, 0}, stats);
        }
    }

    /**
     * Index 10 is empty, but level() returns for the hub before using it, so the modulo by zero
     * length is never reached.
     */
    static final int[][] LEVEL_ENEMIES = {{1}, {1, 2}, {2, 3}, {3, 4}, {4, 5}, {5, 9}, {4, 9}, {9, 1}, {2, 4}, {1, 2, 3, 4, 5, 9}, {}, {1}};
    /**
     * Widths are in 16-pixel map columns, the same value map() receives.
     */
    static final int[] LEVEL_WIDTHS = {60, 70, 70, 70, 80, 70, 70, 80, 80, 90, 30, 50};

    static Level level(int n) {
        Level l = new Level();
        l.width = LEVEL_WIDTHS[n];
        // The END object's x in pixels: stage 0 gives 60*16 - 80 = 880.
        int end = l.width * 16 - 80;
        if (n == 10) {
            // the hub: the title's demo plays its cutscene 0 from actor 0
            l.object(TRIGGER, 240, -1, 0, 0);
            // The trigger above takes index 0, so the hero here is actor 1 and the friend actor 2.
            int hero = l.add(0, 0, ALWAYS, 140, 250, new int[] {0, 0, 0, 0});
            int friend = l.character(10, 400, 250, 500, 0, 0, FRIEND);
            // Paths hold the actor id and then steps of five values; each path's first step values
            // run 0, 60 and 90, the cutscene's length.
            l.cutscenes.add(new int[][] {{90}, {hero, 0, 1, 140, 250, 0, 60, 0, 250, 250, 0, 90, 0, 250, 250, 0},
                {friend, 0, 1, 400, 250, 1, 60, 0, 300, 250, 1, 90, 0, 300, 250, 1}});
            return l;
        }
        // On every other stage the hero is added first, so it is actor 0.
        int hero = l.add(0, 0, ALWAYS, 40, 250, new int[] {0, 0, 0, 0});
        l.object(LIMIT, 0, 0, 0);
        // The right limit lies 60 px past END; the two limits differ only in their last stat, 0
        // and 2.
        l.object(LIMIT, end + 60, 0, 2);
        int[] kinds = LEVEL_ENEMIES[n];
        // Stages 2 and 4 get eight groups of four (32 enemies); the others get four groups of two
        // (8).
        int groups = n == 2 || n == 4 ? 8 : 4;
        int perGroup = n == 2 || n == 4 ? 4 : 2;
        for (int g = 0; g < groups; g++) {
            // Multiplying before dividing spreads the groups evenly: stage 0 has end - 500 = 380,
            // giving x = 320, 415, 510 and 605.
            int x = 320 + g * (end - 500) / groups;
            for (int i = 0; i < perGroup; i++) {
                // % binds tighter than +, so y is 200, 225, 250 and 275 for i = 0–3. Stats grow
                // with the stage: stage 0 has hp 80, attack 12 and armour 0.
                l.character(kinds[(g + i) % kinds.length], x + i * 30, 200 + i * 25 % 100, 80 + 20 * n, 12 + 3 * n, n, ENEMY);
            }
        }
        if (n == 4 || n == 7 || n == 9) {
            // Kinds 6, 10 and 11 are the sheets that frameSizes draws at 1.5 times the size.
            int bossKind = n == 4 ? 6 : n == 7 ? 10 : 11;
            if (n == 9) {
                // Its last two stats, 8 and 9, match the positions of the last two TEXTS lines,
                // just as 1 and 4 at stage 0 and 5 and 7 at stage 11 cover the earlier dialogs.
                l.object(TRIGGER, end - 260, -1, 0, 20, 8, 9);
            }
            // Stage 9's boss has hp 600 + 540 = 1140, attack 52 and armour 18.
            l.character(bossKind, end - 120, 250, 600 + 60 * n, 25 + 3 * n, 2 * n, n == 9 ? LAST_BOSS : BOSS);
        }
        // On boss stages the END object's last stat is 1, otherwise 0.
        l.object(END, end, 0, n == 4 || n == 7 || n == 9 ? 1 : 0);
        int mission = n == 2 ? 1 : n == 3 ? 2 : n == 4 ? 3 : n == 5 ? 0 : n == 7 ? 5 : n == 8 ? 6 : n == 9 ? 4 : -1;
        // Only whether the number is -1 matters here; the MISSION object halfway along carries no
        // stats.
        if (mission >= 0) {
            l.object(MISSION, end / 2);
        }
        if (n == 0 || n == 11) {
            // tutorial hint, then a cutscene that chains into a dialog
            l.object(HINT, 120, 0, n == 0 ? 4 : 16);
            int friendKind = n == 0 ? 7 : 8;
            int friend = l.character(friendKind, 420, 220, 100, 0, 0, FRIEND);
            // The dialog object is added before the trigger that names it, so its index is known.
            // On stage 0 the hero is actor 0, the limits 1 and 2, the enemies 3–10, END 11, HINT
            // 12, the friend 13, this dialog 14 and the trigger 15.
            int dialog = l.add(17, TRIGGER, BY_EVENT, 260, 250, new int[] {0, 0, 0, 0}, -1, 0, 20, n == 0 ? 1 : 5, n == 0 ? 4 : 7);
            l.object(TRIGGER, 240, dialog, 0, 0);
            l.cutscenes.add(new int[][] {{60}, {hero, 0, 1, 200, 250, 0, 40, 0, 260, 250, 0}, {friend, 0, 1, 420, 220, 1, 40, 0, 330, 240, 1}});
        }
        return l;
    }

    static void writeLevels() throws IOException {
        byte[][] levels = new byte[12][];
        for (int n = 0; n < 12; n++) {
            Level l = level(n);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Actor records follow in the order add() created them, so the indices used as ids
            // match positions in the file.
            out.writeShort(l.actors.size());
            for (int[] a : l.actors) {
                out.writeShort(16 + 18);
                out.writeByte(a[0]);
                out.writeByte(a[1]);
                // Flags take a full int; every other actor field is a byte or a short.
                out.writeInt(a[2]);
                out.writeShort(a[3]);
                out.writeShort(a[4]);
                // A zero short separates y from the rectangle.
                out.writeShort(0);
                for (int i = 5; i < 18; i++) {
                    // Rectangle and nine stats as shorts; a stat of -1 is written as 0xffff.
                    out.writeShort(a[i]);
                }
            }
            out.writeByte(l.cutscenes.size());
            for (int[][] c : l.cutscenes) {
                out.writeShort(c[0][0]);
                // The first row of a cutscene is its length, so the row count less one is the
                // number of actor paths.
                out.writeByte(c.length - 1);
                for (int j = 1; j < c.length; j++) {
                    int[] path = c[j];
                    out.writeShort(path[0]);
                    // Five values per step after the id: the hub hero's 16 values make 3 steps.
                    out.writeByte((path.length - 1) / 5);
                    for (int p = 1; p < path.length; p += 5) {
                        out.writeShort(path[p]);
                        out.writeByte(path[p + 1]);
                        out.writeShort(path[p + 2]);
                        out.writeShort(path[p + 3]);
                        out.writeByte(path[p + 4]);
                    }
                }
            }
            levels[n] = bytes.toByteArray();
            // Each stage's map gets its own file, packed as a one-entry table, while its actors go
            // into c.bin.
            write("p" + n + ".bin", pack(new byte[][] {map(l.width)}));
        }
        // c.bin holds the twelve actor blocks in stage order, so entry n belongs to p<n>.bin.
        write("c.bin", pack(levels));
    }

    // 20 rows of 16 px: layer 0 ground, layer 1 the wall above row 10 with gaps and a stone every
    // 20 columns, layer 2 collision (1 = wall)
    static byte[] map(int width) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The layer count comes first; each layer then repeats its own width and height header.
        out.writeByte(3);
        for (int layer = 0; layer < 3; layer++) {
            out.writeShort(width);
            out.writeShort(20);
            out.writeShort(0);
            for (int row = 0; row < 20; row++) {
                for (int col = 0; col < width; col++) {
                    boolean wall = row < 10;
                    if (layer == 0) {
                        out.writeByte(0);
                    } else if (layer == 1) {
                        // Column 10 of every 20 on row 19 gets 1; rows 0–9 get 0 except every
                        // sixth column; everything else 127. Column 3 row 5 gives 0, column 6 row
                        // 5 gives 127.
                        out.writeByte(col % 20 == 10 && row == 19 ? 1 : wall && col % 6 != 0 ? 0 : 127);
                    } else {
                        // Collision ignores the gaps of layer 1: all of rows 0–9 are wall.
                        out.writeByte(wall ? 1 : 0);
                    }
                }
            }
        }
        return bytes.toByteArray();
    }

    /**
     * Layout: short count, then each entry's cumulative end offset, then the entries back to back.
     * Entries of 10 and 20 bytes give offsets 10 and 30, and entry i starts at entry i-1's end (0
     * for the first).
     */
    static byte[] pack(byte[][] entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(entries.length);
        int end = 0;
        for (byte[] e : entries) {
            end += e.length;
            out.writeInt(end);
        }
        for (byte[] e : entries) {
            out.write(e);
        }
        return bytes.toByteArray();
    }

    // ---------------------------------------------------------------- /smallmap.bin

    // one map of three rooms side by side; the stages share their coordinates
    static void writeMinimap() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(1);
        out.writeInt(0);
        out.writeByte(1);
        out.writeByte(3);
        out.write(new byte[] {1, 1, 1});
        out.write(new byte[] {1, 2, 2});
        out.writeByte(3);
        // Four boundaries for three rooms, each 480 wide, ending at 1440.
        int[] xs = {0, 480, 960, 1440};
        for (int i = 0; i < 3; i++) {
            out.writeByte(0);
            out.writeByte(i + 1);
            out.writeByte(i);
            out.writeByte(0);
            out.writeByte(1);
            out.writeByte(1);
            out.writeShort(xs[i]);
            out.writeShort(0);
            // Room widths come from neighbouring boundaries, so room i spans xs[i] to xs[i+1].
            out.writeShort(xs[i + 1] - xs[i]);
            out.writeShort(320);
        }
        write("smallmap.bin", bytes.toByteArray());
    }

    // ---------------------------------------------------------------- MIDI

    // format 0, one track: one note, then the end of the track
    static byte[] midi() {
        return new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
            'M', 'T', 'r', 'k', 0, 0, 0, 12, 0, (byte) 0x90, 60, 64, 96, (byte) 0x80, 60, 0, 0, (byte) 0xff, 0x2f, 0};
    }

    static void write(String name, byte[] data) throws IOException {
        // Each file is replaced whole, and try-with-resources closes the stream even when write
        // throws.
        try (FileOutputStream f = new FileOutputStream(new File(OUT, name))) {
            f.write(data);
        }
    }
}
