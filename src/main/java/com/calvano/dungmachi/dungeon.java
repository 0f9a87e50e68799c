/*
 * Runs the dungeon part of the game: it builds a maze, draws a first-person view and a minimap of
 * it, moves the player one cell at a time, and fights the monsters and bosses found there.
 * do_quest sizes and builds the maze with do_make, copies it into game.g, and places monsters,
 * boxes and the quest goal. The menu then starts turn and step animations, and do_move_end reveals
 * cells and hands off to box, battle or goal handling. All state lives in static fields and in
 * game.g, and the sizes in define must be set from dung.route before any maze or map loop runs.
 * Most steps end by setting MainActivity.gnow, starting a fade or text window, or calling
 * event.do_event with a gmode, so the next step runs later from that mode rather than by a direct
 * call.
 */
package com.calvano.dungmachi;

import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvano.dungmachi.define.gmode;

public class dungeon
{
	/**
	 * Bound in pixels for the idle wobble in battle_disp, and the amplitude of the hit shake in
	 * do_damage_idle.
	 */
	static final int MON_MOVE_WIDTH = 8;
	/**
	 * Minimap geometry: a 252-pixel square at (50,270) holds the maze, and a 256-pixel backing
	 * square at (48,268) leaves a 2-pixel margin on every side.
	 */
	static final int MMAP_SIZE = 252;
	static final int MMAP_X = 50;
	static final int MMAP_Y = 270;
	static final int MMAP_BASE_X = 48;
	static final int MMAP_BASE_Y = 268;
	static final int MMAP_BASE_SIZE = 256;

	/**
	 * Set by do_battle to true when every monster slot already has 0 hp.
	 */
	static boolean b_clear;
	/**
	 * Cleared by do_attack_end_chack as soon as a living monster is found, so it stays true only
	 * when none survive.
	 */
	static boolean clear;
	/**
	 * The goal cell picked by do_make, copied into game.g.boss_pt by do_quest.
	 */
	static int boss_x, boss_y;
	/**
	 * The S_ and R_ values are row indices into dung_pict, numbered 0 to 20 in the same order as
	 * its rows. S_ rows are passed by the forward step and R_ rows by the turns.
	 */
	public static final int S_000 = 0;
	public static final int S_001 = 1;
	public static final int S_004 = 2;
	public static final int S_005 = 3;
	public static final int S_100 = 4;
	public static final int S_101 = 5;
	public static final int S_103 = 6;
	public static final int S_104 = 7;
	public static final int S_105 = 8;
	public static final int S_106 = 9;
	public static final int S_107 = 10;
	public static final int R_000 = 11;
	public static final int R_001 = 12;
	public static final int R_002 = 13;
	public static final int R_003 = 14;
	public static final int R_101 = 15;
	public static final int R_102 = 16;
	public static final int R_103 = 17;
	public static final int R_104 = 18;
	public static final int R_105 = 19;
	public static final int R_106 = 20;
	/**
	 * Each row holds 16 frames. mov_idle plays frames 1 to 15 forward or 14 down to 0 backward, so
	 * frames 0 and 15 are the resting views at either end, and draw_dung uses some of them
	 * directly as still views.
	 */
	public static final int[][] dung_pict = {
		{
			R.drawable.s_0000001,
			R.drawable.s_0000002,
			R.drawable.s_0000003,
			R.drawable.s_0000004,
			R.drawable.s_0000005,
			R.drawable.s_0000006,
			R.drawable.s_0000007,
			R.drawable.s_0000008,
			R.drawable.s_0000009,
			R.drawable.s_0000010,
			R.drawable.s_0000011,
			R.drawable.s_0000012,
			R.drawable.s_0000013,
			R.drawable.s_0000014,
			R.drawable.s_0000015,
			R.drawable.s_0000016
		},
		{
			R.drawable.s_0010001,
			R.drawable.s_0010002,
			R.drawable.s_0010003,
			R.drawable.s_0010004,
			R.drawable.s_0010005,
			R.drawable.s_0010006,
			R.drawable.s_0010007,
			R.drawable.s_0010008,
			R.drawable.s_0010009,
			R.drawable.s_0010010,
			R.drawable.s_0010011,
			R.drawable.s_0010012,
			R.drawable.s_0010013,
			R.drawable.s_0010014,
			R.drawable.s_0010015,
			R.drawable.s_0010016
		},
		{
			R.drawable.s_0040001,
			R.drawable.s_0040002,
			R.drawable.s_0040003,
			R.drawable.s_0040004,
			R.drawable.s_0040005,
			R.drawable.s_0040006,
			R.drawable.s_0040007,
			R.drawable.s_0040008,
			R.drawable.s_0040009,
			R.drawable.s_0040010,
			R.drawable.s_0040011,
			R.drawable.s_0040012,
			R.drawable.s_0040013,
			R.drawable.s_0040014,
			R.drawable.s_0040015,
			R.drawable.s_0040016
		},
		{
			R.drawable.s_0050001,
			R.drawable.s_0050002,
			R.drawable.s_0050003,
			R.drawable.s_0050004,
			R.drawable.s_0050005,
			R.drawable.s_0050006,
			R.drawable.s_0050007,
			R.drawable.s_0050008,
			R.drawable.s_0050009,
			R.drawable.s_0050010,
			R.drawable.s_0050011,
			R.drawable.s_0050012,
			R.drawable.s_0050013,
			R.drawable.s_0050014,
			R.drawable.s_0050015,
			R.drawable.s_0050016
		},
		{
			R.drawable.s_1000001,
			R.drawable.s_1000002,
			R.drawable.s_1000003,
			R.drawable.s_1000004,
			R.drawable.s_1000005,
			R.drawable.s_1000006,
			R.drawable.s_1000007,
			R.drawable.s_1000008,
			R.drawable.s_1000009,
			R.drawable.s_1000010,
			R.drawable.s_1000011,
			R.drawable.s_1000012,
			R.drawable.s_1000013,
			R.drawable.s_1000014,
			R.drawable.s_1000015,
			R.drawable.s_1000016
		},
		{
			R.drawable.s_1010001,
			R.drawable.s_1010002,
			R.drawable.s_1010003,
			R.drawable.s_1010004,
			R.drawable.s_1010005,
			R.drawable.s_1010006,
			R.drawable.s_1010007,
			R.drawable.s_1010008,
			R.drawable.s_1010009,
			R.drawable.s_1010010,
			R.drawable.s_1010011,
			R.drawable.s_1010012,
			R.drawable.s_1010013,
			R.drawable.s_1010014,
			R.drawable.s_1010015,
			R.drawable.s_1010016
		},
		{
			R.drawable.s_1030001,
			R.drawable.s_1030002,
			R.drawable.s_1030003,
			R.drawable.s_1030004,
			R.drawable.s_1030005,
			R.drawable.s_1030006,
			R.drawable.s_1030007,
			R.drawable.s_1030008,
			R.drawable.s_1030009,
			R.drawable.s_1030010,
			R.drawable.s_1030011,
			R.drawable.s_1030012,
			R.drawable.s_1030013,
			R.drawable.s_1030014,
			R.drawable.s_1030015,
			R.drawable.s_1030016
		},
		{
			R.drawable.s_1040001,
			R.drawable.s_1040002,
			R.drawable.s_1040003,
			R.drawable.s_1040004,
			R.drawable.s_1040005,
			R.drawable.s_1040006,
			R.drawable.s_1040007,
			R.drawable.s_1040008,
			R.drawable.s_1040009,
			R.drawable.s_1040010,
			R.drawable.s_1040011,
			R.drawable.s_1040012,
			R.drawable.s_1040013,
			R.drawable.s_1040014,
			R.drawable.s_1040015,
			R.drawable.s_1040016
		},
		{
			R.drawable.s_1050001,
			R.drawable.s_1050002,
			R.drawable.s_1050003,
			R.drawable.s_1050004,
			R.drawable.s_1050005,
			R.drawable.s_1050006,
			R.drawable.s_1050007,
			R.drawable.s_1050008,
			R.drawable.s_1050009,
			R.drawable.s_1050010,
			R.drawable.s_1050011,
			R.drawable.s_1050012,
			R.drawable.s_1050013,
			R.drawable.s_1050014,
			R.drawable.s_1050015,
			R.drawable.s_1050016
		},
		{
			R.drawable.s_1060001,
			R.drawable.s_1060002,
			R.drawable.s_1060003,
			R.drawable.s_1060004,
			R.drawable.s_1060005,
			R.drawable.s_1060006,
			R.drawable.s_1060007,
			R.drawable.s_1060008,
			R.drawable.s_1060009,
			R.drawable.s_1060010,
			R.drawable.s_1060011,
			R.drawable.s_1060012,
			R.drawable.s_1060013,
			R.drawable.s_1060014,
			R.drawable.s_1060015,
			R.drawable.s_1060016
		},
		{
			R.drawable.s_1070001,
			R.drawable.s_1070002,
			R.drawable.s_1070003,
			R.drawable.s_1070004,
			R.drawable.s_1070005,
			R.drawable.s_1070006,
			R.drawable.s_1070007,
			R.drawable.s_1070008,
			R.drawable.s_1070009,
			R.drawable.s_1070010,
			R.drawable.s_1070011,
			R.drawable.s_1070012,
			R.drawable.s_1070013,
			R.drawable.s_1070014,
			R.drawable.s_1070015,
			R.drawable.s_1070016
		},
		{
			R.drawable.r_0000001,
			R.drawable.r_0000002,
			R.drawable.r_0000003,
			R.drawable.r_0000004,
			R.drawable.r_0000005,
			R.drawable.r_0000006,
			R.drawable.r_0000007,
			R.drawable.r_0000008,
			R.drawable.r_0000009,
			R.drawable.r_0000010,
			R.drawable.r_0000011,
			R.drawable.r_0000012,
			R.drawable.r_0000013,
			R.drawable.r_0000014,
			R.drawable.r_0000015,
			R.drawable.r_0000016
		},
		{
			R.drawable.r_0010001,
			R.drawable.r_0010002,
			R.drawable.r_0010003,
			R.drawable.r_0010004,
			R.drawable.r_0010005,
			R.drawable.r_0010006,
			R.drawable.r_0010007,
			R.drawable.r_0010008,
			R.drawable.r_0010009,
			R.drawable.r_0010010,
			R.drawable.r_0010011,
			R.drawable.r_0010012,
			R.drawable.r_0010013,
			R.drawable.r_0010014,
			R.drawable.r_0010015,
			R.drawable.r_0010016
		},
		{
			R.drawable.r_0020001,
			R.drawable.r_0020002,
			R.drawable.r_0020003,
			R.drawable.r_0020004,
			R.drawable.r_0020005,
			R.drawable.r_0020006,
			R.drawable.r_0020007,
			R.drawable.r_0020008,
			R.drawable.r_0020009,
			R.drawable.r_0020010,
			R.drawable.r_0020011,
			R.drawable.r_0020012,
			R.drawable.r_0020013,
			R.drawable.r_0020014,
			R.drawable.r_0020015,
			R.drawable.r_0020016
		},
		{
			R.drawable.r_0030001,
			R.drawable.r_0030002,
			R.drawable.r_0030003,
			R.drawable.r_0030004,
			R.drawable.r_0030005,
			R.drawable.r_0030006,
			R.drawable.r_0030007,
			R.drawable.r_0030008,
			R.drawable.r_0030009,
			R.drawable.r_0030010,
			R.drawable.r_0030011,
			R.drawable.r_0030012,
			R.drawable.r_0030013,
			R.drawable.r_0030014,
			R.drawable.r_0030015,
			R.drawable.r_0030016
		},
		{
			R.drawable.r_1010001,
			R.drawable.r_1010002,
			R.drawable.r_1010003,
			R.drawable.r_1010004,
			R.drawable.r_1010005,
			R.drawable.r_1010006,
			R.drawable.r_1010007,
			R.drawable.r_1010008,
			R.drawable.r_1010009,
			R.drawable.r_1010010,
			R.drawable.r_1010011,
			R.drawable.r_1010012,
			R.drawable.r_1010013,
			R.drawable.r_1010014,
			R.drawable.r_1010015,
			R.drawable.r_1010016
		},
		{
			R.drawable.r_1020001,
			R.drawable.r_1020002,
			R.drawable.r_1020003,
			R.drawable.r_1020004,
			R.drawable.r_1020005,
			R.drawable.r_1020006,
			R.drawable.r_1020007,
			R.drawable.r_1020008,
			R.drawable.r_1020009,
			R.drawable.r_1020010,
			R.drawable.r_1020011,
			R.drawable.r_1020012,
			R.drawable.r_1020013,
			R.drawable.r_1020014,
			R.drawable.r_1020015,
			R.drawable.r_1020016
		},
		{
			R.drawable.r_1030001,
			R.drawable.r_1030002,
			R.drawable.r_1030003,
			R.drawable.r_1030004,
			R.drawable.r_1030005,
			R.drawable.r_1030006,
			R.drawable.r_1030007,
			R.drawable.r_1030008,
			R.drawable.r_1030009,
			R.drawable.r_1030010,
			R.drawable.r_1030011,
			R.drawable.r_1030012,
			R.drawable.r_1030013,
			R.drawable.r_1030014,
			R.drawable.r_1030015,
			R.drawable.r_1030016
		},
		{
			R.drawable.r_1040001,
			R.drawable.r_1040002,
			R.drawable.r_1040003,
			R.drawable.r_1040004,
			R.drawable.r_1040005,
			R.drawable.r_1040006,
			R.drawable.r_1040007,
			R.drawable.r_1040008,
			R.drawable.r_1040009,
			R.drawable.r_1040010,
			R.drawable.r_1040011,
			R.drawable.r_1040012,
			R.drawable.r_1040013,
			R.drawable.r_1040014,
			R.drawable.r_1040015,
			R.drawable.r_1040016
		},
		{
			R.drawable.r_1050001,
			R.drawable.r_1050002,
			R.drawable.r_1050003,
			R.drawable.r_1050004,
			R.drawable.r_1050005,
			R.drawable.r_1050006,
			R.drawable.r_1050007,
			R.drawable.r_1050008,
			R.drawable.r_1050009,
			R.drawable.r_1050010,
			R.drawable.r_1050011,
			R.drawable.r_1050012,
			R.drawable.r_1050013,
			R.drawable.r_1050014,
			R.drawable.r_1050015,
			R.drawable.r_1050016
		},
		{
			R.drawable.r_1060001,
			R.drawable.r_1060002,
			R.drawable.r_1060003,
			R.drawable.r_1060004,
			R.drawable.r_1060005,
			R.drawable.r_1060006,
			R.drawable.r_1060007,
			R.drawable.r_1060008,
			R.drawable.r_1060009,
			R.drawable.r_1060010,
			R.drawable.r_1060011,
			R.drawable.r_1060012,
			R.drawable.r_1060013,
			R.drawable.r_1060014,
			R.drawable.r_1060015,
			R.drawable.r_1060016
		}
	};
	/**
	 * Scratch for do_make: room numbers 0 to TBL_SIZE-1 to be shuffled. Only the first TBL_SIZE
	 * entries are used. tbl2 does the same for every grid cell when do_quest places monsters and
	 * boxes.
	 */
	static int[] tbl = new int[define.TBL_MAX_SIZE];
	static int[] tbl2 = new int[define.TBL_MAX_SIZE2];
	/**
	 * Scratch maze grid, indexed [y][x], where true is an open cell. do_quest copies it into
	 * game.g.block_data, and the movement code reads that copy.
	 */
	static boolean[][] block_data = new boolean[define.DUNGGEON_MAX_SIZE][define.DUNGGEON_MAX_SIZE];
	/**
	 * Unit steps for the four directions. Direction 0 is +y, 1 is +x, 2 is -y and 3 is -x. mmap_y
	 * draws larger y higher, so direction 0 points up on the minimap.
	 */
	static int[] dir_x = {0,1,0,-1};
	static int[] dir_y = {1,0,-1,0};
	/**
	 * Visited marks for check_goal, in room units: room (i,j) is grid cell (2i+1, 2j+1).
	 */
	static boolean[][] check_tbl = new boolean[define.ROUTE_MAX_SIZE][define.ROUTE_MAX_SIZE];
	/**
	 * Queue for check_goal's breadth-first search. check_now is the read position and check_count
	 * the write position.
	 */
	static point[] check_pt = new point[define.TBL_MAX_SIZE];
	static int check_count;
	static int check_now;
	public static final int MONS_WIN_X = 248;
	/**
	 * Minimap colour for known closed cells. Known open cells are drawn black.
	 */
	static final int COLOR_DUNGEON = Color.rgb(0,70,255);
	/**
	 * Cursor glyphs indexed by now_dir.
	 */
	static final String[] dir_str = {"\u2191","\u2192","\u2193","\u2190"};
	/**
	 * The ImageView showing the current first-person frame. mov_idle swaps it at the same child
	 * index.
	 */
	static ImageView dung_view;
	static int dung_ptn;
	/**
	 * Parameters of the current floor from make_dung. It is rebuilt by do_quest and do_battle.
	 */
	public static myDungeonEntry dung;
	/**
	 * Index of the monster that do_damage and do_damage_idle are hitting.
	 */
	static int target;
	/**
	 * Holds the whole minimap. disp_map recreates it, and update_map clears and refills it.
	 */
	static FrameLayout mapFrame;
	/**
	 * The direction cursor on the minimap. It is made by update_map_cursor, blinked by
	 * idle_dung_menu and forced visible by end_dung_menu.
	 */
	public static TextView cursorView;
	/**
	 * Inventory slot chosen for discarding. It is kept between do_item_del_menu and
	 * do_item_del_yn.
	 */
	static int g_del_item;
	/**
	 * The pending drop (item, label text and the gmode to continue with), shared through the whole
	 * drop and inventory-overflow flow.
	 */
	public static myItemEntry g_drop;
	public static String g_drop_str;
	public static gmode g_drop_ret;

	/**
	 * In QUEST_KILL only two thirds of dung.mons are placed, rounded down: 22 gives 44/3 = 14. Every
	 * monster loop uses this count, not dung.mons.
	 */
	static int FLOOR_MONS()
	{
		return (game.g.quest == define.QUEST_KILL)? (dung.mons * 2 / 3) : dung.mons;
	}

	/**
	 * Opens one closed cell next to the room at (x,y), trying the four directions in shuffled
	 * order, and returns false if none qualifies. Only the first qualifying direction is opened.
	 */
	static boolean wall_break(int x, int y)
	{
		int[] dir_tbl = new int[define.DIR_MAX];
		myUtility.s_shuffle2(dir_tbl,define.DIR_MAX);
		for(int i=0;i<define.DIR_MAX;i++){
			int n = dir_tbl[i];
			int xs = x + dir_x[n];
			int ys = y + dir_y[n];
			// Border cells (index 0 and DUNGGEON_SIZE-1) are never opened, so the maze stays
			// enclosed and check_goal never steps outside the grid.
			if(xs > 0 && ys > 0 && xs < define.DUNGGEON_SIZE-1 && ys < define.DUNGGEON_SIZE-1){
				if(!block_data[ys][xs]){
					// Cell (2,1), east of the start room, is never opened. do_make opens (1,2)
					// itself, so the start room (1,1) always has exactly one exit, toward +y.
					if(xs != 2 || ys != 1){
						block_data[ys][xs] = true;
						return true;
					}
				}
			}
		}
		return false;
	}

	static void add_check(int x,int y)
	{
		// Duplicates are ignored, so each room is queued at most once and check_count never
		// exceeds the number of rooms.
		if(check_tbl[y][x]) return;
		check_pt[check_count] = new point(x,y);
		check_tbl[y][x] = true;
		check_count++;
	}

	// Flood fill over open cells; true if the start room (1,1) is reachable
	static boolean check_goal(int x,int y)
	{
		// Only the ROUTE_SIZE square in use is cleared, because the search never leaves it.
		for(int iy=0;iy<define.ROUTE_SIZE;iy++){
			for(int ix=0;ix<define.ROUTE_SIZE;ix++){
				check_tbl[iy][ix] = false;
			}
		}
		check_count = 0;
		check_now = 0;
		// Grid to room coordinates: grid x 5 gives room 2. Odd grid coordinates are expected here.
		add_check(x / 2, y / 2);
		while(check_now < check_count){
			int dx,dy;
			// Room back to grid: room 2 gives grid 5, so room (0,0) is the start cell (1,1).
			dx = check_pt[check_now].x * 2 + 1;
			dy = check_pt[check_now].y * 2 + 1;
			if(dx == 1 && dy == 1) return true;
			for(int i=0;i<define.DIR_MAX;i++){
				// A neighbouring room is reachable only if the wall cell between the two rooms is
				// open.
				if(block_data[dir_y[i] + dy][dir_x[i] + dx]){
					add_check(
						check_pt[check_now].x + dir_x[i],
						check_pt[check_now].y + dir_y[i]);
				}
			}
			check_now++;
		}
		return false;
	}

	// Generates the maze; true in block_data marks an open cell
	static void do_make()
	{
		int x,y;
		// The first loop closes every cell and the second opens every odd-odd cell, which gives a
		// grid of isolated rooms separated by closed walls.
		for(y=0;y<define.DUNGGEON_SIZE;y++){
			for(x=0;x<define.DUNGGEON_SIZE;x++){
				block_data[y][x] = false;
			}
		}
		for(y=0;y<define.DUNGGEON_SIZE;y++){
			for(x=0;x<define.DUNGGEON_SIZE;x++){
				if((y % 2) > 0 && (x % 2) > 0){
					block_data[y][x] = true;
				}
			}
		}
		// Opens the wall north (+y) of the start room. Together with the (2,1) exclusion in
		// wall_break, this fixes the start room's only exit.
		block_data[2][1] = true;
		// First pass: every room, in shuffled order, opens one wall.
		myUtility.s_shuffle2(tbl,define.TBL_SIZE);
		for(int i=0;i<define.TBL_SIZE;i++){
			x = (tbl[i] % define.ROUTE_SIZE) * 2 + 1;
			y = (tbl[i] / define.ROUTE_SIZE) * 2 + 1;
			wall_break(x,y);
			// A room qualifies as the goal when x+y beats DUNGGEON_SIZE/2 plus a
			// random(DUNGGEON_SIZE) roll. With size 15 and a roll of 10, x+y must exceed 17, for
			// example room (11,9). Rooms far from (1,1) qualify more often, and the last
			// qualifying room in the shuffled order wins.
			if(x + y > define.DUNGGEON_SIZE / 2 + myUtility.get_random(define.DUNGGEON_SIZE)){
				boss_x = x;
				boss_y = y;
			}
		}
		// Second pass: each room still cut off from the start room opens one more wall. A room is
		// tested again only when its own turn comes in this loop.
		myUtility.s_shuffle(tbl,define.TBL_SIZE);
		for(int i=0;i<define.TBL_SIZE;i++){
			x = (tbl[i] % define.ROUTE_SIZE) * 2 + 1;
			y = (tbl[i] / define.ROUTE_SIZE) * 2 + 1;
			if(!check_goal(x,y)){
				wall_break(x,y);
			}
		}
	}

	static boolean dir_block(int x,int y,int dir)
	{
		// Reads the maze copy in game.g, not the scratch block_data, and returns true when the
		// neighbour of (x,y) in direction dir is open.
		return (game.g.block_data[dir_y[dir] + y][dir_x[dir] + x]);
	}

	static int left_dir(int dir)
	{
		// Adding DIR_MAX - 1 keeps the sum non-negative: direction 0 turns left to 3, and
		// right_dir turns 3 back to 0.
		return (dir + define.DIR_MAX - 1) % define.DIR_MAX;
	}
	static int right_dir(int dir)
	{
		return (dir + 1) % define.DIR_MAX;
	}

	static boolean dir_block_L(int x,int y,int dir)
	{
		// Moves one cell in dir, then tests that cell's left-hand neighbour. dir_block_R tests the
		// right-hand one. Together they describe the side openings of the cell ahead.
		int tx,ty;
		tx = x + dir_x[dir];
		ty = y + dir_y[dir];
		return dir_block(tx,ty,left_dir(dir));
	}
	static boolean dir_block_R(int x,int y,int dir)
	{
		int tx,ty;
		tx = x + dir_x[dir];
		ty = y + dir_y[dir];
		return dir_block(tx,ty,right_dir(dir));
	}

	static void disp_dung(FrameLayout frame)
	{
		// The frame is tinted by dung.hue and placed in the 640x480 view area at (320,36), the
		// same area the dungeon buttons cover.
		dung_view = myGraphic.load_image(dung_ptn);
		myGraphic.initColorFilter();
		myGraphic.setHue(dung.hue);
		myGraphic.setColorFilter(dung_view);
		frame.addView(dung_view,myGraphic.createParam(320,36,640,480));
	}

	static void draw_dung(FrameLayout frame)
	{
		// Chooses a resting frame. A closed cell ahead gives the first frame of R_000. Otherwise
		// the side openings of the cell ahead pick the last frame of R_105 (both open), R_101
		// (left only) or R_103 (right only), or the first frame of R_001 (neither).
		if(!dir_block(game.g.now_pt.x,game.g.now_pt.y,game.g.now_dir)){
			dung_ptn = R.drawable.r_0000001;
		}
		else
		if(dir_block_L(game.g.now_pt.x,game.g.now_pt.y,game.g.now_dir)){
			if(dir_block_R(game.g.now_pt.x,game.g.now_pt.y,game.g.now_dir)){
				dung_ptn = R.drawable.r_1050016;
			}
			else{
				dung_ptn = R.drawable.r_1010016;
			}
		}
		else if(dir_block_R(game.g.now_pt.x,game.g.now_pt.y,game.g.now_dir)){
			dung_ptn = R.drawable.r_1030016;
		}
		else{
			dung_ptn = R.drawable.r_0010001;
		}

		disp_dung(frame);
	}

	static void update_dung()
	{
		// The new view is appended to gameFrame rather than reinserted at the old index.
		myGraphic.gameFrame.removeView(dung_view);
		disp_dung(myGraphic.gameFrame);
	}

	static void disp_dungeon()
	{

		// The whole screen is built on fadeFrame, and the caller then fades or swaps it in.
		myGraphic.set_fade_bg(R.drawable.mainbg,false);
		myGraphic.fadeFrame.addView(myGraphic.load_image(R.drawable.mainbg2),myGraphic.createParam(0,0,1280,720));

		game.disp_mini_logo(myGraphic.fadeFrame);
		game.disp_status(myGraphic.fadeFrame);

		// For the boss whose png is 10, a fixed room picture and label replace the maze view and
		// the minimap.
		if(game.g.ret == define.RET_BOSS && mon.png == 10){
			game.disp_param(myGraphic.fadeFrame,44,212,"\u5bbf\u5c4b",Color.WHITE,0,null);
			myGraphic.fadeFrame.addView(myGraphic.load_image(R.drawable.room3),myGraphic.createParam(320,36,640,480));
		}
		else{
			// The floor is shown one-based: game.g.floor 0 displays as 1.
			game.disp_param(myGraphic.fadeFrame,44,212,new String(String.format("\u30c0\u30f3\u30b8\u30e7\u30f3%dF",game.g.floor+1)),Color.WHITE,0,null);
			draw_dung(myGraphic.fadeFrame);
			disp_map(myGraphic.fadeFrame);
		}
		// bt_mon_flg[0] must already be set for the current battle; do_battle sets it before
		// calling here.
		if(game.g.ret == define.RET_BOSS && bt_mon_flg[0]){
			disp_boss(myGraphic.fadeFrame);
		}
	}

	static int MMAP_1SIZE()
	{
		// Ceiling of 252 / DUNGGEON_SIZE: size 15 gives (252+14)/15 = 17 pixels per cell.
		return (MMAP_SIZE + define.DUNGGEON_SIZE - 1) / define.DUNGGEON_SIZE;
	}
	static int mmap_x(int x)
	{
		// Integer scaling: with size 15, x 14 maps to 50 + 3528/15 = 285.
		return MMAP_X + x * MMAP_SIZE / define.DUNGGEON_SIZE;
	}
	static int mmap_y(int y)
	{
		// y is flipped so that larger y is higher on screen: with size 15, y 0 maps to 505 and y
		// 14 to 270.
		return MMAP_Y + ((define.DUNGGEON_SIZE - y - 1) * MMAP_SIZE / define.DUNGGEON_SIZE);
	}

	static TextView draw_map_pt(String msg,point pt,int color)
	{
		// Draws a one-cell-sized text glyph at the cell's minimap position and returns its view.
		return myGraphic.draw_text(mapFrame,mmap_x(pt.x),mmap_y(pt.y),MMAP_1SIZE(),
			msg,color,
			false);
	}

	static void update_map_cursor()
	{
		cursorView = draw_map_pt(dir_str[game.g.now_dir],game.g.now_pt,
			Color.WHITE);
	}

	static void update_map()
	{
		// A full redraw: all old views are dropped and a translucent backing square is laid first.
		mapFrame.removeAllViews();
		mapFrame.addView(myGraphic.color_view(Color.argb(127,0,0,0)),myGraphic.createParam(MMAP_BASE_X,MMAP_BASE_Y,MMAP_BASE_SIZE,MMAP_BASE_SIZE));
		int x,y,i;
		// Once count passes SHOWDOWN_COUNT, the boss cell is written into map_data and stays
		// revealed. QUEST_KILL never reveals it.
		if(game.g.quest != define.QUEST_KILL && game.g.count > define.SHOWDOWN_COUNT()){
			game.g.map_data[game.g.boss_pt.y][game.g.boss_pt.x] = true;
		}

		for(y=0;y<define.DUNGGEON_SIZE;y++){
			for(x=0;x<define.DUNGGEON_SIZE;x++){
				// Only cells marked in map_data are drawn. The extra pixel on each side closes the
				// gaps left by integer scaling.
				if(game.g.map_data[y][x]){
					mapFrame.addView(myGraphic.color_view(
						game.g.block_data[y][x] ? Color.BLACK : COLOR_DUNGEON),
						myGraphic.createParam(mmap_x(x),mmap_y(y),MMAP_1SIZE() + 1,MMAP_1SIZE() + 1));
				}
			}
		}
		// Met monsters are always marked. In QUEST_KILL unmet ones are shown too, with another mark,
		// and do_quest reveals their cells from the start.
		for(i=0;i<FLOOR_MONS();i++){
			if(game.g.mons_flg[i]){
				draw_map_pt("\u30fb",game.g.mons_pt[i],Color.YELLOW);
			}
			else if(game.g.quest == define.QUEST_KILL){
				draw_map_pt("\uff0b",game.g.mons_pt[i],Color.GREEN);
			}
		}
		// Boxes appear only after box_flg is set, which do_move_end does when the player steps on
		// one.
		for(i=0;i<dung.boxs;i++){
			if(game.g.box_flg[i]){
				draw_map_pt("\u30fb",game.g.box_pt[i],Color.CYAN);
			}
		}

		if(game.g.quest != define.QUEST_KILL && game.g.count > define.SHOWDOWN_COUNT()){
			draw_map_pt("\u2605",game.g.boss_pt,Color.YELLOW);
		}

		// The cursor is drawn last so it sits above the cell and marker views.
		update_map_cursor();
	}

	static void disp_map(FrameLayout frame)
	{
		// A new transparent frame each call, because disp_dungeon rebuilds the whole screen on
		// fadeFrame.
		mapFrame = myGraphic.new_frame(Color.argb(0,0,0,0));
		frame.addView(mapFrame);

		update_map();
	}

	/**
	 * Remaining right turns in a turn-around. While it is above 0, mov_idle advances two frames
	 * per call and chains a second right_turn.
	 */
	static int mov_turn;

	public static final int[] event_pict = {
		R.drawable.event0,
		R.drawable.event1
	};

	/**
	 * With flash_count, the cursor toggles every 4 ticks (count 5 hides it, count 9 shows it) and
	 * the buttons toggle alpha every 8 ticks (count 9 gives 1.0, count 17 gives 0.1).
	 */
	public static void idle_dung_menu()
	{
		if(!dungeon_flg) return;
		if(MainActivity.flash_count % 4 == 1){
			if((MainActivity.flash_count / 4) % 2 == 1){
				dungeon.cursorView.setVisibility(View.INVISIBLE);
			}
			else{
				dungeon.cursorView.setVisibility(View.VISIBLE);
			}
		}
		if(MainActivity.flash_count % 8 == 1){
			for(int i=0;i<4;i++){
				if((MainActivity.flash_count / 8) % 2 == 1){
					dung_btn[i].setAlpha(1.0f);
				}
				else{
					dung_btn[i].setAlpha(0.1f);
				}
			}
		}
	}

	public static ImageView[] dung_btn = new ImageView[4];
	public static boolean dungeon_flg;

	/**
	 * Maps the four touch areas (ids 0 to 3: left strip, centre, right strip, bottom strip) to
	 * menu ids 0 (left turn), 2 (step), 4 (right turn) and 3 (turn around).
	 */
	static View.OnClickListener dungClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			if(!dungeon_flg) return;
			// Taps count only while the menu is waiting for input, so a tap during an animation or
			// a text window is dropped.
			if(MainActivity.gnow != gmode.GM_INPUT_WAIT) return;
			switch(view.getId()){
			case 0:
				do_dung_menu(0);
				break;
			case 1:
				do_dung_menu(2);
				break;
			case 2:
				do_dung_menu(4);
				break;
			case 3:
				do_dung_menu(3);
				break;
			}
		}
	};

	/**
	 * Builds four new invisible-looking buttons over the view area each time the menu opens.
	 * end_dung_menu removes them.
	 */
	static void dung_button()
	{
		final int[] dung_btn_pict = {R.drawable.cursor0,R.drawable.cursor1,R.drawable.cursor2,R.drawable.cursor3};
		for(int i=0;i<4;i++){
			dung_btn[i] = myGraphic.load_image(dung_btn_pict[i]);
			dung_btn[i].setId(i);
			dung_btn[i].setSoundEffectsEnabled(true);
			dung_btn[i].setOnClickListener(dungClick);
			dung_btn[i].setAlpha(0.1f);
		}
		myGraphic.gameFrame.addView(dung_btn[0],myGraphic.createParam(320,36,80,480));
		myGraphic.gameFrame.addView(dung_btn[1],myGraphic.createParam(400,36,480,400));
		myGraphic.gameFrame.addView(dung_btn[2],myGraphic.createParam(880,36,80,480));
		myGraphic.gameFrame.addView(dung_btn[3],myGraphic.createParam(400,436,480,80));
		// The centre (step) button is hidden when the cell ahead is closed.
		if(!dir_block(game.g.now_pt.x,game.g.now_pt.y,game.g.now_dir)){
			dung_btn[1].setVisibility(View.INVISIBLE);
		}
	}

	static void end_dung_menu()
	{
		// Forced visible because the blink in idle_dung_menu may have left the cursor hidden.
		cursorView.setVisibility(View.VISIBLE);
		for(int i=0;i<4;i++){
			myGraphic.gameFrame.removeView(dung_btn[i]);
		}
		textwin.init_win();
	}

	public static void do_quest(boolean cont)
	{
		int x,y,i,n;
		// The sizes in define are derived from dung.route and must be set before do_make, the
		// placement loops and any map drawing. Route 7 gives a 15-cell grid, 49 rooms and 225
		// cells.
		dung = make_dung(game.g.floor);
		define.ROUTE_SIZE = dung.route;
		define.DUNGGEON_SIZE = define.ROUTE_SIZE * 2 + 1;
		define.TBL_SIZE = define.ROUTE_SIZE * define.ROUTE_SIZE;
		define.TBL_SIZE2 = define.DUNGGEON_SIZE * define.DUNGGEON_SIZE;

		// A new quest builds the maze. With cont true, the saved game.g data is kept, and the code
		// either resumes a battle (RET_BATTLE) or redraws the dungeon.
		if(cont == false){
			// The scratch maze is copied into game.g, and the map knowledge is cleared.
			do_make();
			for(y=0;y<define.DUNGGEON_SIZE;y++){
				for(x=0;x<define.DUNGGEON_SIZE;x++){
					game.g.block_data[y][x] = block_data[y][x];
					game.g.map_data[y][x] = false;
				}
			}
			game.g.boss_pt.x = boss_x;
			game.g.boss_pt.y = boss_y;
			game.g.encount = 0;
			// Monsters and then boxes take cells from the shuffled cell list. A single running
			// index n is shared, so each placement uses an entry after the one before it.
			myUtility.s_shuffle2(tbl2,define.TBL_SIZE2);
			n = 0;
			for(i=0;i<FLOOR_MONS();i++){
				boolean flg;
				game.g.mons_flg[i] = false;
				do{
					flg = false;
					// An entry decodes as x = n / size, y = n % size: with size 15, entry 37 gives
					// x 2, y 7.
					x = tbl2[n] / define.DUNGGEON_SIZE;
					y = tbl2[n] % define.DUNGGEON_SIZE;
					game.g.mons_pt[i].x = x;
					game.g.mons_pt[i].y = y;
					n++;
					// Closed cells, the start cell and the goal cell are skipped by moving on to
					// the next entry. Open wall-gap cells between rooms are accepted.
					if(!block_data[y][x]) flg = true;
					if(x == 1 && y == 1) flg = true;
					if(x == boss_x && y == boss_y) flg = true;
				}while(flg);
			}
			for(i=0;i<dung.boxs;i++){
				boolean flg;
				game.g.box_flg[i] = false;
				do{
					flg = false;
					x = tbl2[n] / define.DUNGGEON_SIZE;
					y = tbl2[n] % define.DUNGGEON_SIZE;
					game.g.box_pt[i].x = x;
					game.g.box_pt[i].y = y;
					n++;
					if(!block_data[y][x]) flg = true;
					if(x == 1 && y == 1) flg = true;
					if(x == boss_x && y == boss_y) flg = true;
				}while(flg);
			}

			// The player always starts at (1,1) facing DIR_UP.
			game.g.now_pt.x = 1;
			game.g.now_pt.y = 1;
			game.g.now_dir = define.DIR_UP;
			game.g.count = 0;
			game.g.ret = define.RET_DUNG;
			game.g.night = true;
			game.g.bar = 0;
			// The 3x3 block around the start cell is known from the beginning.
			for(y=0;y<=2;y++){
				for(x=0;x<=2;x++){
					game.g.map_data[y][x] = true;
				}
			}
			switch(game.g.quest){
			case define.QUEST_KILL:
				// The kill quest marks every monster cell as known, so update_map can show their
				// markers from the start.
				for(i=0;i<FLOOR_MONS();i++){
					game.g.map_data[game.g.mons_pt[i].y][game.g.mons_pt[i].x] = true;
				}
				break;
			case define.QUEST_HELP:
				game.g.map_data[game.g.boss_pt.y][game.g.boss_pt.x] = true;
				// QUEST_HELP shows its target from the start by putting count past SHOWDOWN_COUNT,
				// which update_map checks.
				game.g.count = define.SHOWDOWN_COUNT() + 1;
				break;
			}
		}
		else if(game.g.ret == define.RET_BATTLE){
			do_battle();
			return;
		}
		do_dung();
	}

	public static void do_dung()
	{
		// QUEST_KILL ends once encount, raised after each won normal battle, reaches FLOOR_MONS.
		if(game.g.quest == define.QUEST_KILL && game.g.encount == FLOOR_MONS()){
			// Once every placed monster has been beaten, the quest is won. Otherwise the dungeon
			// screen is rebuilt and faded in, leading to GM_DUNG_MENU.
			textwin.init_win();
			textwin.talk_win(define.CHARA_LILIRUKA,"\u30d9\u30eb\u3055\u307e\u3001\u304a\u3081\u3067\u3068\u3046\u3054\u3056\u3044\u307e\u3059\uff01*\u65e9\u901f\u30ae\u30eb\u30c9\u306b\u5831\u544a\u3057\u306b\u5e30\u308a\u307e\u3057\u3087\u3046\uff01");
			textwin.do_win(gmode.GM_WARP_TOWN);
			game.g.ret = define.RET_WIN;
		}else{
	    	mySound.play_bgm(mySound.BGM_DUNG,true);
			disp_dungeon();
			myGraphic.fade_bg(define.FADE_FAST,gmode.GM_DUNG_MENU);
		}
	}

	public static void do_dung_menu_setup()
	{
		int r;
		String question;

		// The first visit shows a hint, sets hint to 1 and comes back to GM_DUNG_MENU. Later
		// visits build the movement menu.
		if(game.g.hint == 0){
			textwin.init_win();
			textwin.talk_win(define.CHARA_LILIRUKA,"\u30d9\u30eb\u3055\u307e\u3001\u30c0\u30f3\u30b8\u30e7\u30f3\u5185\u306f\uff13\uff24\u753b\u9762\u3092\u76f4\u63a5\u30bf\u30c3\u30c1\u3057\u3066\u79fb\u52d5\u3067\u304d\u307e\u3059\u3002");
			game.g.hint = 1;
			textwin.do_win(gmode.GM_DUNG_MENU);
		}
		else{
			game.g.ret = define.RET_DUNG;
			// Manhattan distance in maze cells, wall cells included: from (1,1) to (7,5) it is 6 +
			// 4 = 10. It is computed for every quest but shown only in QUEST_TREASURE and QUEST_HELP.
			r = Math.abs(game.g.now_pt.x - game.g.boss_pt.x) + Math.abs(game.g.now_pt.y - game.g.boss_pt.y);
			question = new String();
			switch(game.g.quest){
			case define.QUEST_BOSS:
				question = new String("\u3069\u3046\u3059\u308b\uff1f");
				break;
			case define.QUEST_KILL:
				question = new String(String.format("\u3069\u3046\u3059\u308b\uff1f\uff08\u6b8b\u308a\u30e2\u30f3\u30b9\u30bf\u30fc\u6570\uff1a%d\uff09",
					FLOOR_MONS() - game.g.encount));
				break;
			case define.QUEST_TREASURE:
				question = new String(String.format("\u3069\u3046\u3059\u308b\uff1f\uff08\u5b9d\u7bb1\u307e\u3067\u306e\u8ddd\u96e2\uff1a%d\uff09",r));
				break;
			case define.QUEST_HELP:
				question = new String(String.format("\u3069\u3046\u3059\u308b\uff1f\uff08\u6551\u96e3\u30dd\u30a4\u30f3\u30c8\u307e\u3067\u306e\u8ddd\u96e2\uff1a%d\uff09",r));
				break;
			}
			// The buttons are created and dungeon_flg raised before the input window, so
			// idle_dung_menu and dungClick have live buttons to work with.
			dung_button();
			dungeon_flg = true;
			textwin.input_win8(question,
				"\u2190\u5de6\u56de\u8ee2",
				"\u25a0\u30b9\u30c6\u30fc\u30bf\u30b9",
				"\u2191\u524d\u9032",
				"\u2193\u53cd\u8ee2",
				"\u2192\u53f3\u56de\u8ee2",
				"\u25a0\u6301\u3061\u7269",
				"\u25a0\u56de\u5fa9\u9b54\u6cd5",
				"\u25a1\u5e30\u9084",
				gmode.GM_DUNG_MENU);
			mySound.play_wav(mySound.WAV_TICK);
		}
	}

	static int mov_i;
	static int mov_ptn;
	static boolean mov_rev;
	static gmode mov_ret;

	/**
	 * Stores the animation request and switches gnow to GM_MOVE_ANIM. mov_idle then plays the
	 * frames and dispatches ret when they are done.
	 */
	static void mov(int ptn,boolean rev,gmode ret)
	{
		mov_i = 0;
		mov_ptn = ptn;
		mov_rev = rev;
		mov_ret = ret;
		MainActivity.gnow = gmode.GM_MOVE_ANIM;
	}

	public static void mov_idle()
	{
		// mov_i reaches 15 after the last frame, so the next call hands control to mov_ret.
		if(mov_i >= 15){
			event.do_event(mov_ret);
		}
		else{
			// Forward plays frames 1 to 15 and reverse plays 14 down to 0, so one sequence serves
			// as the turn in either direction.
			if(mov_rev){
				dung_ptn = dung_pict[mov_ptn][14 - mov_i];
			}
			else{
				dung_ptn = dung_pict[mov_ptn][mov_i + 1];
			}
			// The new frame is reinserted at the old child index, so it stays below the minimap
			// and buttons that were added after it.
			int index = myGraphic.gameFrame.indexOfChild(dung_view);
			myGraphic.gameFrame.removeView(dung_view);
			dung_view = myGraphic.load_image(dung_ptn);
			myGraphic.initColorFilter();
			myGraphic.setHue(dung.hue);
			myGraphic.setColorFilter(dung_view);
			myGraphic.gameFrame.addView(dung_view,index,myGraphic.createParam(320,36,640,480));
			// During a turn-around the frames 1, 3, ..., 15 are shown (eight per turn), so the two
			// quarter turns together take about as long as one normal turn.
			if(mov_turn > 0) mov_i += 2; else mov_i++;

			// After the first quarter turn, mov_turn drops from 2 to 1. now_dir is rotated here
			// and a second right_turn starts with mov_i reset to 0. When the second turn ends,
			// mov_turn drops to 0 and the next call dispatches mov_ret.
			if(mov_i >= 15 && mov_turn > 0){
				if(--mov_turn > 0){
					game.g.now_dir = right_dir(game.g.now_dir);
					right_turn();
				}
			}
		}
	}

	/**
	 * Picks a turn sequence from whether the cell ahead is open and what lies beside it, and from
	 * the same facts for the cell that will be ahead after turning. Many cases reuse right-turn
	 * sequences played backward: right_turn plays R_105 forward, and here it is reversed when the
	 * cell ahead is open with both side openings.
	 */
	static void left_turn()
	{
		if(!dir_block(game.g.now_pt.x,game.g.now_pt.y,game.g.now_dir)){
			if(dir_block(game.g.now_pt.x,game.g.now_pt.y,left_dir(game.g.now_dir))){
				if(dir_block_L(game.g.now_pt.x,game.g.now_pt.y,left_dir(game.g.now_dir))){
					if(dir_block_R(game.g.now_pt.x,game.g.now_pt.y,left_dir(game.g.now_dir))){
						mov(R_106,false,gmode.GM_MOVE_LEFT);
					}
					else{
						mov(R_102,false,gmode.GM_MOVE_LEFT);
					}
				}
				else if(dir_block_R(game.g.now_pt.x,game.g.now_pt.y,left_dir(game.g.now_dir))){
					mov(R_103,false,gmode.GM_MOVE_LEFT);
				}
				else{
					mov(R_001,true,gmode.GM_MOVE_LEFT);
				}
			}
			else{
				mov(R_000,true,gmode.GM_MOVE_LEFT);
			}
		}
		else if(dir_block_L(game.g.now_pt.x,game.g.now_pt.y,game.g.now_dir)){
			if(dir_block_R(game.g.now_pt.x,game.g.now_pt.y,game.g.now_dir)){
				mov(R_105,true,gmode.GM_MOVE_LEFT);
			}
			else{
				mov(R_101,true,gmode.GM_MOVE_LEFT);
			}
		}
		else if(dir_block_R(game.g.now_pt.x,game.g.now_pt.y,game.g.now_dir)){
			mov(R_104,true,gmode.GM_MOVE_LEFT);
		}
		else if(dir_block(game.g.now_pt.x,game.g.now_pt.y,left_dir(game.g.now_dir))){
			mov(R_003,true,gmode.GM_MOVE_LEFT);
		}
		else{
			mov(R_002,true,gmode.GM_MOVE_LEFT);
		}
	}

	/**
	 * now_dir changes only after the animation, because left_turn and right_turn choose frames
	 * from the old direction.
	 */
	public static void do_move_left()
	{
		game.g.now_dir = left_dir(game.g.now_dir);
		update_map();
		update_dung();
		do_dung_menu_setup();
	}

	static void right_turn()
	{
		if(!dir_block(game.g.now_pt.x,game.g.now_pt.y,game.g.now_dir)){
			if(dir_block(game.g.now_pt.x,game.g.now_pt.y,right_dir(game.g.now_dir))){
				if(dir_block_L(game.g.now_pt.x,game.g.now_pt.y,right_dir(game.g.now_dir))){
					if(dir_block_R(game.g.now_pt.x,game.g.now_pt.y,right_dir(game.g.now_dir))){
						mov(R_105,false,gmode.GM_MOVE_RIGHT);
					}
					else{
						mov(R_101,false,gmode.GM_MOVE_RIGHT);
					}
				}
				else if(dir_block_R(game.g.now_pt.x,game.g.now_pt.y,right_dir(game.g.now_dir))){
					mov(R_104,false,gmode.GM_MOVE_RIGHT);
				}
				else{
					mov(R_002,false,gmode.GM_MOVE_RIGHT);
				}
			}
			else{
				mov(R_000,false,gmode.GM_MOVE_RIGHT);
			}
		}
		else if(dir_block_L(game.g.now_pt.x,game.g.now_pt.y,game.g.now_dir)){
			if(dir_block_R(game.g.now_pt.x,game.g.now_pt.y,game.g.now_dir)){
				mov(R_106,true,gmode.GM_MOVE_RIGHT);
			}
			else{
				mov(R_102,true,gmode.GM_MOVE_RIGHT);
			}
		}
		else if(dir_block_R(game.g.now_pt.x,game.g.now_pt.y,game.g.now_dir)){
			mov(R_103,true,gmode.GM_MOVE_RIGHT);
		}
		else if(dir_block(game.g.now_pt.x,game.g.now_pt.y,right_dir(game.g.now_dir))){
			mov(R_003,false,gmode.GM_MOVE_RIGHT);
		}
		else{
			mov(R_001,false,gmode.GM_MOVE_RIGHT);
		}
	}

	public static void do_move_right()
	{
		game.g.now_dir = right_dir(game.g.now_dir);
		update_map();
		update_dung();
		do_dung_menu_setup();
	}

	public static void do_dung_menu(int id)
	{
		// The buttons are removed and dungeon_flg cleared first, so no further tap can start a
		// second action while this one runs.
		end_dung_menu();
		dungeon_flg = false;
		switch(id){
			case 0:
				left_turn();
				break;
			case 1:
				game.g_cmd_ret = gmode.GM_DUNG_RETRY;
				game.disp_status2();
				myGraphic.fade_bg(define.FADE_FAST,gmode.GM_STATUS);
				break;
			case 2:
				// Stepping into a closed cell only plays a sound and reopens the menu.
				if(!dir_block(game.g.now_pt.x,game.g.now_pt.y,game.g.now_dir)){
					mySound.play_wav(mySound.WAV_BOO);
					do_dung_menu_setup();
					break;
				}
				else
				if((game.g.now_pt.x % 2) > 0 && (game.g.now_pt.y % 2) > 0){
					if(dir_block_L(
						game.g.now_pt.x + dir_x[game.g.now_dir],
						game.g.now_pt.y + dir_y[game.g.now_dir],
						game.g.now_dir))
					{
						if(dir_block_R(
							game.g.now_pt.x + dir_x[game.g.now_dir],
							game.g.now_pt.y + dir_y[game.g.now_dir],
							game.g.now_dir))
						{
							mov(S_005,false,gmode.GM_MOVE_END);
						}
						else{
							mov(S_001,false,gmode.GM_MOVE_END);
						}
					}
					else if(dir_block_R(
						game.g.now_pt.x + dir_x[game.g.now_dir],
						game.g.now_pt.y + dir_y[game.g.now_dir],
						game.g.now_dir))
					{
						mov(S_004,false,gmode.GM_MOVE_END);
					}
					else{
						mov(S_000,false,gmode.GM_MOVE_END);
					}
				}
				else if(dir_block_L(game.g.now_pt.x,game.g.now_pt.y,game.g.now_dir)){
					if(dir_block_R(game.g.now_pt.x,game.g.now_pt.y,game.g.now_dir)){
						if(dir_block(
							game.g.now_pt.x + dir_x[game.g.now_dir],
							game.g.now_pt.y + dir_y[game.g.now_dir],
							game.g.now_dir))
						{
							mov(S_107,false,gmode.GM_MOVE_END);
						}
						else{
							mov(S_105,false,gmode.GM_MOVE_END);
						}
					}
					else if(dir_block(
						game.g.now_pt.x + dir_x[game.g.now_dir],
						game.g.now_pt.y + dir_y[game.g.now_dir],
						game.g.now_dir))
					{
						mov(S_103,false,gmode.GM_MOVE_END);
					}
					else{
						mov(S_101,false,gmode.GM_MOVE_END);
					}
				}
				else if(dir_block_R(game.g.now_pt.x,game.g.now_pt.y,game.g.now_dir)){
					if(dir_block(
						game.g.now_pt.x + dir_x[game.g.now_dir],
						game.g.now_pt.y + dir_y[game.g.now_dir],
						game.g.now_dir))
					{
						mov(S_106,false,gmode.GM_MOVE_END);
					}
					else{
						mov(S_104,false,gmode.GM_MOVE_END);
					}
				}
				else{
					if(dir_block(
						game.g.now_pt.x + dir_x[game.g.now_dir],
						game.g.now_pt.y + dir_y[game.g.now_dir],
						game.g.now_dir))
					{
						mov(S_000,false,gmode.GM_MOVE_END);
					}
					else{
						mov(S_100,false,gmode.GM_MOVE_END);
					}
				}
				break;
			case 3:
				// A turn-around is two chained right turns. See mov_turn in mov_idle.
				mov_turn = 2;
				right_turn();
				break;
			case 4:
				right_turn();
				break;
			case 5:
				// g_battle false tells the inventory it was opened from the dungeon. GM_DUNG_RETRY
				// is stored as the return mode.
				game.g_battle = false;
				game.g_cmd_ret = gmode.GM_DUNG_RETRY;
				game.do_inventry();
				break;
			case 6:
				// RP magic returns to GM_DUNG_RETRY whether it is cast or cancelled.
				do_magic(define.MAGIC_TYPE_RP,gmode.GM_DUNG_RETRY,gmode.GM_DUNG_RETRY);
				break;
			case 7:
				textwin.init_win();
				textwin.text_win("\u4f8b\u306e\u7d10\u3092\u4f7f\u3063\u305f\u2025\u2025");
				textwin.do_win(gmode.GM_EXIT_QUEST);
				// RET_TOWN marks the quest as left through this menu entry.
				game.g.ret = define.RET_TOWN;
				break;
			default:
				break;
		}
	}

	public static void do_move_end()
	{
		int x,y;
		// The player moves one cell in now_dir, which alternates between rooms and wall gaps.
		game.g.now_pt.x += dir_x[game.g.now_dir];
		game.g.now_pt.y += dir_y[game.g.now_dir];
		x = game.g.now_pt.x + dir_x[game.g.now_dir];
		y = game.g.now_pt.y + dir_y[game.g.now_dir];
		// count, which drives SHOWDOWN_COUNT in update_map, grows only when the cell ahead was not
		// yet known.
		if(!game.g.map_data[y][x]){
			game.g.count++;
		}
		game.g.map_data[y][x] = true;
		// The cell ahead and its two side neighbours are revealed. The caller has already checked
		// that the cell ahead is open, so these indices stay inside the grid.
		game.g.map_data[dir_y[left_dir(game.g.now_dir)] + y][dir_x[left_dir(game.g.now_dir)] + x] = true;
		game.g.map_data[dir_y[right_dir(game.g.now_dir)] + y][dir_x[right_dir(game.g.now_dir)] + x] = true;
		update_map();
		update_dung();
		int i;
		// The checks run in a fixed order: unopened box, then unmet monster, then goal. Only the
		// first match is handled, and the flag it sets keeps it from firing again.
		for(i=0;i<dung.boxs;i++){
			if(!game.g.box_flg[i] && myUtility.EqualPoint(game.g.box_pt[i],game.g.now_pt)){
				game.g.box_flg[i] = true;
				mySound.play_wav(mySound.WAV_TOJYO);
				myGraphic.whiteout(define.FADE_FAST,gmode.GM_DUNG_BOX);
				g_drop_ret = gmode.GM_DUNG_RETRY;
				g_drop_str = new String("\u5b9d\u7bb1");
				return;
			}
		}
		for(i=0;i<FLOOR_MONS();i++){
			if(!game.g.mons_flg[i] && myUtility.EqualPoint(game.g.mons_pt[i],game.g.now_pt)){
				game.g.mons_flg[i] = true;
				game.g.bt_turn = 0;
				game.g.bt_teki = false;
				// mons_id is the monster's slot, and make_mon uses it to choose the monster kind.
				game.g.mons_id = i;
				make_mon();
				// Group size lies between nlow and num: nlow 2 and num 4 give 2 + random(3).
				game.g.mons_num = mon.nlow + myUtility.get_random(mon.num - mon.nlow + 1);
				for(int j=0;j<game.g.mons_num;j++){
					// Each member gets mon.hp plus a random(mon.hp / 4) bonus: hp 40 gives 40 +
					// random(10).
					game.g.mons_hpmax[j] = mon.hp + myUtility.get_random(mon.hp / 4);
					game.g.mons_hp[j] = game.g.mons_hpmax[j];
				}
				game.g.ret = define.RET_BATTLE;
				mySound.stop_bgm();
				mySound.play_wav(mySound.WAV_ENCOUNT);
				myGraphic.whiteout(define.FADE_FAST,gmode.GM_BATTLE);
				return;
			}
		}
		// QUEST_KILL has no case here, so stepping on boss_pt just returns to the menu.
		if(myUtility.EqualPoint(game.g.boss_pt,game.g.now_pt)){
			switch(game.g.quest){
			case define.QUEST_BOSS:
				mySound.stop_bgm();
				mySound.play_wav(mySound.WAV_MATTACK);
				// The boss is chosen by the floor's last digit.
				game.g.mons_id = game.g.floor % 10;
				make_mon_boss();
				game.g.mons_num = 1;
				game.g.mons_hpmax[0] = mon.hp;
				game.g.mons_hp[0] = game.g.mons_hpmax[0];
				game.g.mons_flg[0] = true;
				game.g.bt_turn = 0;
				game.g.bt_teki = false;
				game.g.ret = define.RET_BOSS;
				myGraphic.whiteout(define.FADE_FAST,gmode.GM_BATTLE);
				return;
			case define.QUEST_TREASURE:
				game.g.ret = define.RET_WIN;
				mySound.stop_bgm();
				mySound.play_wav(mySound.WAV_TOJYO);
				myGraphic.whiteout(define.FADE_FAST,gmode.GM_DUNG_BOX);
				g_drop_ret = gmode.GM_QUEST_COMP;
				g_drop_str = new String("\u5b9d\u7bb1");
				return;
			case define.QUEST_HELP:
				game.g.ret = define.RET_WIN;
				mySound.stop_bgm();
				mySound.play_wav(mySound.WAV_TOJYO);
				textwin.init_win();
				textwin.t_whiteout(define.FADE_FAST);
				// The rescue event picture is chosen by floor % 5, and pref.cg[n + 10] records it
				// as seen.
				int n = game.g.floor % 5;
				textwin.t_cg(event_pict[n]);
				MainActivity.pref.cg[n + 10] = true;
				textwin.talk_win(define.CHARA_LILIRUKA,"\u30d9\u30eb\u3055\u307e\u3001\u884c\u65b9\u4e0d\u660e\u3060\u3063\u305f\u5973\u5263\u58eb\u3067\u3059\uff01*\u6551\u52a9\u3057\u3066\u30ae\u30eb\u30c9\u306b\u9023\u308c\u3066\u5e30\u308a\u307e\u3057\u3087\u3046\uff01");
				textwin.do_win(gmode.GM_EXIT_QUEST);
				return;
			}
		}
		do_dung_menu_setup();
	}

	public static void do_dung_box()
	{
		disp_dungeon();
		// The box picture is laid over the rebuilt dungeon screen before the fade to GM_DUNG_BOX2.
		myGraphic.fadeFrame.addView(myGraphic.load_image(R.drawable.box),myGraphic.createParam(320,36,640,480));
		myGraphic.fade_bg(define.FADE_FAST,gmode.GM_DUNG_BOX2);
	}

	public static void do_drop_item()
	{
		int n = game.g.floor + 2;
		// The drop level starts at floor + 2. It adds 2 after a QUEST_BOSS win and 1 for the
		// QUEST_TREASURE chest, so a floor-3 boss gives 7.
		if(game.g.ret == define.RET_WIN && game.g.quest == define.QUEST_BOSS) n += 2;
		if(game.g.quest == define.QUEST_TREASURE && myUtility.EqualPoint(game.g.boss_pt,game.g.now_pt)) n++;
		// The drop is built with make_drop from the level n and the player's luck stat.
		g_drop = game.make_drop(n,6,4,game.g.param2[define.PARAM_LUCK]);
		textwin.init_win();
		textwin.g_icon_item = g_drop;
		// The item icon is placed at (352, 638).
		textwin.g_icon_x = 320 + 32;
		textwin.g_icon_y = 640 - 2;
		textwin.talk_win(define.CHARA_LILIRUKA,new String(String.format(
"\u30d9\u30eb\u3055\u307e\uff01%s\u30a2\u30a4\u30c6\u30e0\u3067\u3059\uff01*~%%y%s %%y%s %s",
			g_drop_str,game.make_item_name(g_drop),
			game.make_item_info1(g_drop),game.make_item_info2(g_drop))));
		textwin.do_win(gmode.GM_GET_DROP_ITEM);
		mySound.play_wav(mySound.WAV_HIT2);
	}

	public static void get_item()
	{
		// scan_aki returning a negative value means the inventory is full, so the overflow screen
		// is shown instead of storing the drop.
		int p = game.scan_aki();
		if(p < 0){
			game.disp_inv();
			myGraphic.fade_bg(define.FADE_FAST,gmode.GM_ITEM_OVER);
		}
		else{
			// The drop is copied into the free slot, the items are sorted, and the flow continues
			// at g_drop_ret.
			game.g.item[p] = new myItemEntry(g_drop);
			game.sort_items();
			event.do_event(g_drop_ret);
		}
	}

	public static void do_item_over(int cmd)
	{
		// cmd 1 continues at g_drop_ret without storing g_drop. Any other value leads to choosing
		// an item to discard.
		if(cmd == 1){
			event.do_event(g_drop_ret);
		}
		else{
			game.disp_inv();
			myGraphic.fade_bg(define.FADE_FAST,gmode.GM_ITEM_DEL);
		}
	}

	public static void do_item_del()
	{
		textwin.text_win2(
			"\u6368\u3066\u308b\u30a2\u30a4\u30c6\u30e0\u3092\u9078\u629e\u3057\u3066\u304f\u3060\u3055\u3044\u3002",
			24);
		// The cancel button gets id 20, which do_item_del_menu tests for. Any other cmd there is
		// an inventory slot index.
		game.set_btn(textwin.textwinFrame,
			20,60,640 - 20,40,
			"\u25a1\u3084\u3081\u308b");
		myButton.set_button_snd(20,mySound.WAV_DROP);
		mySound.play_wav(mySound.WAV_DROP2);
		MainActivity.gnow = gmode.GM_ITEM_DEL_MENU;
	}

	public static void do_item_del_menu(int cmd)
	{
		if(cmd == 20){
			// Cancelling goes back through get_item, which shows the overflow screen again while
			// the inventory is still full.
			get_item();
		}
		else{
			g_del_item = cmd;
			textwin.g_icon_item = new myItemEntry(game.g.item[cmd]);
			textwin.g_icon_x = 320 + 32;
			textwin.g_icon_y = 640 - 30;
			textwin.input_talk_win(define.CHARA_LILIRUKA,new String(String.format(
				"~%%y%s%%y\u3092\u6368\u3066\u307e\u3059\u3002\u3088\u308d\u3057\u3044\u3067\u3059\u304b\uff1f",
				game.make_item_name(game.g.item[cmd]))),
				"\u25a0\u6368\u3066\u308b",
				"\u25a1\u3084\u3081\u308b",
				null,
				null,
				null,
				gmode.GM_ITEM_DEL_YN);
		}
	}

	public static void do_item_del_yn(int cmd)
	{
		// cmd 1 returns to the item list without discarding anything.
		if(cmd == 1){
			game.disp_inv();
			myGraphic.fade_bg(define.FADE_FAST,gmode.GM_ITEM_DEL);
		}
		else{
			textwin.init_win();
			textwin.g_icon_item = new myItemEntry(game.g.item[g_del_item]);
			textwin.g_icon_x = 320 + 32;
			textwin.g_icon_y = 640 - 30;
			// The message is formatted before del_item runs, so it names the discarded item and
			// not the drop that replaces it.
			textwin.talk_win(define.CHARA_LILIRUKA,new String(String.format(
				"~%%y%s%%y\u3092\u51e6\u5206\u3057\u307e\u3057\u305f\u3002",
				game.make_item_name(game.g.item[g_del_item]))));
			game.del_item(g_del_item);
			// The drop takes the freed slot directly. calc_param then rebuilds the stats, and the
			// result replaces both pref.game and game.g.
			game.g.item[g_del_item] = new myItemEntry(g_drop);
			game.sort_items();
			MainActivity.pref.game = game.calc_param(game.g);
			game.g = MainActivity.pref.game;
			textwin.do_win(g_drop_ret);
		}
	}

	public static final int DAMAGE_COUNT = 10;

	static int dd_dam;
	static int dd_dpar;
	static int dd_i;
	static gmode dd_ret;
	static TextView dd_text;

	static void do_damage(int dam,gmode ret)
	{
		// bt_flg is cleared so battle_disp does not move the monsters while the damage shake runs.
		bt_flg = false;
		dd_ret = ret;
		dd_dam = dam;
		dd_i = 0;
		// The damage to apply is capped at the target's hp, while the number shown uses the
		// uncapped dam.
		if(dd_dam > game.g.mons_hp[target]) dd_dam = game.g.mons_hp[target];
		// The per-tick drain is dam/10 + 1, so ten ticks always cover it: 45 damage drains 5 per
		// tick and is fully applied by the ninth tick.
		dd_dpar = dd_dam / 10 + 1;
		// Horizontal slot of the target: with 3 monsters, target 1 sits at 640/4*2 + 320 = 640.
		dd_text = myGraphic.draw_text(myGraphic.gameFrame,
			640 / (game.g.mons_num+1) * (target+1) + 320,
			264,24,
			new String(String.format("%d",dam)),
			Color.MAGENTA,true);
		MainActivity.gnow = gmode.GM_DAMAGE;
	}

	public static void do_damage_idle()
	{
		// The drain is clamped to both the damage left and the target's hp, so hp never goes below
		// 0.
		if(dd_dpar>dd_dam) dd_dpar = dd_dam;
		if(dd_dpar>game.g.mons_hp[target]) dd_dpar = game.g.mons_hp[target];
		game.g.mons_hp[target] -= dd_dpar;
		dd_dam -= dd_dpar;
		// The shake cycles through x offsets 0, 8, 0, -8.
		bt_mon_pt[target].x = dir_x[dd_i % 4] * MON_MOVE_WIDTH;
		dd_i++;
		battleFrame.removeAllViews();
		disp_mons(battleFrame);
		// After DAMAGE_COUNT calls the number is removed and control passes to dd_ret.
		if(dd_i >= DAMAGE_COUNT){
			myGraphic.gameFrame.removeView(dd_text);
			event.do_event(dd_ret);
		}
	}

	static int m_damage;
	static int m_target;
	static int m_type;
	static gmode m_ret_do;
	static gmode m_ret_cancel;

	static int sel_target()
	{
		// ttbl holds four entries, so this relies on mons_num being at most 4, which make_mon and
		// the boss setup keep.
		int[] ttbl = new int[4];

		// A shuffled order over the monster slots. The first slot with hp left is returned, and -1
		// means all are down.
		myUtility.s_shuffle2(ttbl,game.g.mons_num);
		for(int i=0;i<game.g.mons_num;i++){
			if(game.g.mons_hp[ttbl[i]] > 0) return ttbl[i];
		}
		return -1;
	}

	static void do_magic_attack()
	{
		// The spell walks through the slots in order. Each living monster gets a do_damage that
		// returns to GM_MAGIC_ATTACK, and dead slots are skipped on the next call. After the last
		// slot, control passes to m_ret_do.
		if(m_target >= game.g.mons_num){
			event.do_event(m_ret_do);
		}
		else
		if(game.g.mons_hp[m_target] > 0){
			target = m_target;
			// The damage is half of m_damage plus a random(m_damage/2) roll: 100 gives 50 +
			// random(50).
			do_damage(m_damage / 2 + myUtility.get_random(m_damage / 2),gmode.GM_MAGIC_ATTACK);
			m_target++;
		}
		else{
			m_target++;
		}
	}

	public static int magic_lv(int param)
	{
		// Thresholds on the magic stat: 10 gives level 0, 50 gives 2 and 175 or more gives 4.
		int[] mtable = {15, 35, 80, 175};
		for(int i=0;i<4;i++){
			if(param < mtable[i]) return i;
		}
		return 4;
	}

	public static int magic_cost(int mtype,int id)
	{
		// Base cost for id 0..3 is 10, 28, 64 and 124. MAGIC_TYPE_DF divides by 3 (3, 9, 21, 41)
		// and MAGIC_TYPE_RP by 2 (5, 14, 32, 62); any other type costs 0.
		int ret = (id + 1) * (id + 2) * (id + 3) + 4;
		switch(mtype){
		case define.MAGIC_TYPE_DF:
			ret /= 3;
			break;
		case define.MAGIC_TYPE_RP:
			ret /= 2;
			break;
		case define.MAGIC_TYPE_AT:
			break;
		default:
			ret = 0;
			break;
		}
		return ret;
	}

	static void do_magic(int mtype,gmode ret_do,gmode ret_cancel)
	{
		m_type = mtype;
		m_ret_do = ret_do;
		m_ret_cancel = ret_cancel;
		String[] labels = new String[4];
		int n = magic_lv(game.g.magic[mtype]);
		if(n > 4) n = 4;
		if(n > 0){
			// Spell level n offers the first n spells, each labelled with its name and MP cost.
			// Higher entries stay null.
			for(int i=0;i<define.MAGIC_MAX;i++){
				if(n > i){
					labels[i] = new String(String.format("\u25a0%s/%dMP",
						data.magic_name2[mtype][i],
						magic_cost(mtype,i)));
				}
				else labels[i] = null;
			}
			// input_win6 returns through GM_MAGIC_MENU, which leads to do_magic_menu with the
			// chosen id.
			textwin.input_win6(new String(String.format(
				"\u3069\u306e%s\u3092\u4f7f\u3044\u307e\u3059\u304b\uff1f",
				data.magic_type_name[mtype])),
				labels[0],
				labels[1],
				labels[2],
				labels[3],
				null,
				"\u25a1\u3084\u3081\u308b",
				gmode.GM_MAGIC_MENU);
		}
		else{
			// At level 0 no spell is offered, and the message returns to m_ret_cancel.
			mySound.play_wav(mySound.WAV_BOO);
			textwin.init_win();
			textwin.talk_win(define.CHARA_BERU3,new String(String.format(
				"\u307e\u3060%s\u3092\u7fd2\u5f97\u3057\u3066\u3044\u306a\u3044\u2025\u2025",
				data.magic_type_name[mtype])));
			textwin.do_win(m_ret_cancel);
		}
	}

	public static int calc_dios(int id)
	{
		// Heals the larger of a quarter of hp_max per level and magic[MAGIC_TYPE_RP]/2 per level.
		// hp_max 200, magic[MAGIC_TYPE_RP] 60 and id 1 give max(100, 60) = 100.
		int d1 = game.g.hp_max * (id + 1) / 4;
		int d2 = (game.g.magic[define.MAGIC_TYPE_RP] / 2) * (id + 1);
		return d1 >= d2 ? d1 : d2;
	}

	static void do_magic_menu(int id)
	{
		// An id of 4 or more counts as cancel.
		if(id >= 4){
			event.do_event(m_ret_cancel);
			return;
		}
		// MP is checked and then spent before any effect. Failing the check returns to
		// m_ret_cancel without spending.
		if(game.g.mp < magic_cost(m_type,id)){
			mySound.play_wav(mySound.WAV_BOO);
			textwin.init_win();
			textwin.talk_win(define.CHARA_BERU3,"\u304f\u3063\u3001\uff2d\uff30\u304c\u8db3\u308a\u306a\u3044\uff01");
			textwin.do_win(m_ret_cancel);
			return;
		}
		game.g.mp -= magic_cost(m_type,id);

		switch(m_type){
		case define.MAGIC_TYPE_AT:
		{
			int i;
			mySound.play_wav(mySound.WAV_MATTACK);
			myGraphic.flashing(null);
			myGraphic.moving(5);
			// The damage multipliers for ids 0 to 3 are 1, 2, 3 and 5. A magic stat of 40 with id
			// 3 gives m_damage 200, so each target takes 100 + random(100).
			if(id == 3) i = 4; else i = id;
			m_damage = game.g.magic[define.MAGIC_TYPE_AT] * (i + 1);
			m_target = 0;
			// do_magic_attack runs from GM_MAGIC_ATTACK, once per monster slot.
			MainActivity.gnow = gmode.GM_MAGIC_ATTACK;
			break;
		}
		case define.MAGIC_TYPE_DF:
			int d;
			int bup;
			textwin.init_win();
			mySound.play_wav(mySound.WAV_KAIFUKU2);
			myGraphic.flashing(null);
			// Odd ids raise ac and even ids raise param2[PARAM_SP]: ids 0 and 1 add 50%, ids 2 and 3 add
			// 100%. ac 40 with id 3 becomes 40 + 40*2/2 = 80. The boost applies to the current
			// value, so casting again compounds it.
			if(id % 2 == 1){
				d = id / 2 + 1;
				bup = game.g.ac;
				game.g.ac += game.g.ac * d / 2;
				textwin.text_win(new String(
					String.format(
"\u9632\u5fa1\u529b\u304c\u4e0a\u304c\u3063\u305f\uff08%d\u2192%%b%d%%b\uff09",
						bup,game.g.ac)));
			}
			else{
				d = id / 2 + 1;
				bup = game.g.param2[define.PARAM_SP];
				game.g.param2[define.PARAM_SP] += game.g.param2[define.PARAM_SP] * d / 2;
				textwin.text_win(new String(
					String.format(
"\u7d20\u65e9\u3055\u304c\u4e0a\u304c\u3063\u305f\uff08%d\u2192%%b%d%%b\uff09",
					bup,game.g.param2[define.PARAM_SP])));
			}
			textwin.do_win(m_ret_do);
			break;
		case define.MAGIC_TYPE_RP:
			// The heal amount comes from calc_dios, and hp_heal continues at m_ret_do.
			game.hp_heal(calc_dios(id),m_ret_do);
			break;
		}
	}

	static void do_attack()
	{
		target = sel_target();

		// With no living target the attack goes straight to the end-of-attack check.
		if(target < 0){
			do_attack_end();
		}
		else{
			mySound.play_wav(mySound.WAV_SWORD);
			int sword;
			sword = myUtility.get_random(3);
			int[] sw = {R.drawable.sword0,R.drawable.sword1,R.drawable.sword2};
			ImageView image = myGraphic.load_image(sw[sword]);
			// The slash image, 200 wide, is centred on the target's slot. Its fade leads to
			// GM_ATTACK2.
			myGraphic.gameFrame.addView(image,
				myGraphic.createParam(
					640 / (game.g.mons_num + 1) * (target + 1) + 320 - 100,
					148,
					200,
					256));
			myGraphic.fade_view(image,
				define.FADE_VERYFAST,
				gmode.GM_ATTACK2,
				true,
				myGraphic.gameFrame);
		}
	}

	static void do_attack2()
	{
		// The attack misses when the monster's roll on sp beats the player's roll on
		// (param2[PARAM_LUCK]+param2[PARAM_SP])*2+100.
		if(myUtility.get_random((game.g.param2[define.PARAM_LUCK] + game.g.param2[define.PARAM_SP]) * 2 + 100) < myUtility.get_random(mon.sp)){
			mySound.play_wav(mySound.WAV_MISS);
			// On a miss the monster is shifted 16 pixels left and bt_flg lets battle_disp drift it
			// back. The code then waits and goes to GM_ATTACK3.
			bt_mon_pt[target].x = -16;
			bt_flg = true;
			myUtility.start_timer();
			event.do_wait(500,gmode.GM_ATTACK3);
		}
		else{
			int d;
			// The attack power is raised to at least 12, the monster's df is subtracted and
			// random(at) is added: at 30 and df 20 give 10 + random(30).
			d = game.g.at;
			if(d < 12) d = 12;
			d = d - mon.df + myUtility.get_random(game.g.at);
			// A hit that would do nothing does random(3) + 1 instead.
			if(d < 1) d = myUtility.get_random(3) + 1;

			mySound.play_wav(mySound.WAV_ATTACK);
			View view = myGraphic.color_view(Color.WHITE);
			myGraphic.gameFrame.addView(view,myGraphic.createParam(320,36,640,480));
			myGraphic.fade_view(view,
				50,
				null,
				true,
				myGraphic.gameFrame);
			do_damage(d,gmode.GM_ATTACK3);
		}
	}

	static int acnt;

	static void do_attack3()
	{
		bt_flg = false;
		// A follow-up attack needs a roll on the player's speed to beat mon.sp*(acnt²+1)/2. With
		// mon.sp 20 the bar is 20, then 50, then 100, so chains end quickly. end_battle_menu
		// resets acnt for each command.
		acnt++;
		if(mon.sp * (acnt * acnt + 1) / 2 < myUtility.get_random(game.g.param2[define.PARAM_SP])){
			do_attack();
		}
		else{
			do_attack_end();
		}
	}

	static int idead;

	static void do_attack_end()
	{
		// The check walks every slot with idead, one per GM_ATTACK_END_CHECK tick.
		clear = true;
		idead = 0;
		MainActivity.gnow = gmode.GM_ATTACK_END_CHECK;
	}

	public static void do_attack_end_chack()
	{
		MainActivity.gnow = gmode.GM_NONE;
		// A flagged monster with no hp left is counted as a kill, unflagged and faded out. The
		// fade's GM_ATTACK_END_CHECK2 resumes the walk.
		if(bt_mon_flg[idead]){
			if(game.g.mons_hp[idead] <= 0){
				game.g.kill++;
				bt_mon_flg[idead] = false;
				myGraphic.fade_view(mon_view[idead],
					define.FADE_NORMAL,
					gmode.GM_ATTACK_END_CHECK2,
					true,
					game.g.ret == define.RET_BOSS ? myGraphic.gameFrame : battleFrame);
				mySound.play_wav(mySound.WAV_CLEAR);
				return;
			}
			clear = false;
		}
		do_attack_end_chack2();
	}

	public static final int[] eboss_pict = {
		R.drawable.eboss00,
		R.drawable.eboss01
	};

	public static void do_attack_end_chack2()
	{
		// After the last slot the battle is won if no monster was alive. Otherwise, if the
		// monsters have not acted this turn they attack, and if they have the turn ends.
		idead++;
		if(idead < game.g.mons_num){
			MainActivity.gnow = gmode.GM_ATTACK_END_CHECK;
		}
		else
		if(clear){
			int exp,stone;
			// On a win the stats are rebuilt with calc_param, and the result replaces both
			// pref.game and game.g.
			battleFrame.removeAllViews();
			MainActivity.pref.game = game.calc_param(game.g);
			game.g = MainActivity.pref.game;
			textwin.init_win();
			// Bosses with png below 10 unlock an event picture. RET_BOSS always becomes RET_WIN, so
			// do_battle_win2 ends the quest.
			if(game.g.ret == define.RET_BOSS && mon.png < 10){
				game.g.ret = define.RET_WIN;
				textwin.t_cg(eboss_pict[mon.png]);
				MainActivity.pref.cg[mon.png] = true;
			}
			if(game.g.ret == define.RET_BOSS) game.g.ret = define.RET_WIN;
			if(game.g.ret == define.RET_BATTLE){
				// Only normal battles raise encount, which drives the kill-quest count.
				game.g.encount++;
				game.g.ret = define.RET_DUNG;
			}
			// Stones are (total+1)/2 plus random(total+1), then halved rounding up. Stone 10 with
			// 3 monsters gives total 30, so 15 + a roll of 10 = 25, which becomes 13.
			stone = (mon.stone * game.g.mons_num + 1) / 2 +
				myUtility.get_random(mon.stone * game.g.mons_num + 1);
			stone = (stone + 1) / 2;
			// Experience is mon.exp per monster in the group.
			exp = mon.exp * game.g.mons_num;
			game.g.exp += exp;
			game.g.stone += stone;
			mySound.stop_bgm();
			mySound.play_wav(mySound.WAV_WIN);
			textwin.text_win(new String(String.format(
"\u30e2\u30f3\u30b9\u30bf\u30fc\u3092\u5012\u3057\u307e\u3057\u305f\u3002*%%b\u7d4c\u9a13\u5024+%d\u3001\u9b54\u77f3%d\u500b\u30b2\u30c3\u30c8\uff01",exp,stone)));
			textwin.do_win(gmode.GM_BATTLE_WIN);
		}
		else
		if(game.g.bt_teki == false){
			mons_attack(gmode.GM_BATTLE_TURN_END);
		}
		else{
			do_battle_turn_end();
		}
	}

	public static void do_battle_turn_end()
	{
		// Each full round raises bt_turn. At BATTLE_MAX_TURN (10) the monsters escape, the player
		// returns to the dungeon, and encount is left unchanged.
		game.g.bt_turn++;
		game.g.bt_teki = false;
		if(game.g.bt_turn < BATTLE_MAX_TURN){
			do_battle_top();
		}
		else{
			game.g.ret = define.RET_DUNG;
			MainActivity.pref.game = game.calc_param(game.g);
			game.g = MainActivity.pref.game;
			textwin.init_win();
			battleFrame.removeAllViews();
			textwin.text_win("\u6575\u306f\u9003\u3052\u3066\u3057\u307e\u3063\u305f\u3002");
			textwin.do_win(gmode.GM_DUNG_RETRY);
			mySound.play_wav(mySound.WAV_ENCOUNT2);
		}
	}

	public static void do_battle_win()
	{
		// The drop chance is a random(100) roll below mon.item, so item 9 drops on 9 of the 100
		// possible values of the roll.
		if(myUtility.get_random(100) < mon.item){
			g_drop_ret = gmode.GM_BATTLE_WIN2;
			g_drop_str = new String("\u30c9\u30ed\u30c3\u30d7");
			dungeon.do_drop_item();
		}
		else do_battle_win2();
	}

	public static void do_battle_win2()
	{
		// A won quest returns through begin_game. Any other outcome goes back to the dungeon
		// screen.
		if(game.g.ret == define.RET_WIN){
			game.begin_game();
		}
		else do_dung();
	}

	static int mattack_i;
	static int mattack_n;
	public static gmode mattack_ret;
	static int[] mattack_tbl = new int[4];

	public static void mons_attack(gmode ret)
	{
		// The monsters act in shuffled slot order. bt_flg lets them move on screen while they
		// attack.
		mattack_ret = ret;
		myUtility.s_shuffle2(mattack_tbl,game.g.mons_num);
		mattack_i = 0;
		bt_flg = true;
		MainActivity.gnow = gmode.GM_MONS_ATTACK;
	}

	public static void do_mons_attack()
	{
		MainActivity.gnow = gmode.GM_NONE;
		// Dead slots are skipped by going straight to the next attacker.
		mattack_n = mattack_tbl[mattack_i];
		if(bt_mon_flg[mattack_n]){
			// The 16-pixel downward offset is the attacker's lunge, and the redraw in
			// do_mons_attack2 shows it.
			bt_mon_pt[mattack_n].y = 16;
			textwin.text_win2(new String(String.format(
				"%%y%s%%y\u306e\u653b\u6483",mon.name)),24);

			mySound.play_wav(mySound.WAV_SWORD);
			myUtility.start_timer();
			MainActivity.gnow = gmode.GM_MONS_ATTACK2;
		}
		else do_mons_attack_next();
	}

	public static void do_mons_attack2()
	{
		MainActivity.gnow = gmode.GM_NONE;
		String actor = new String(String.format("%%y%s%%y\u306e\u653b\u6483",mon.name));
		// A boss that reaches the last turn (bt_turn 9 of 10) sets the player's hp to 0, so a boss
		// battle never reaches the escape branch of do_battle_turn_end.
		if(game.g.ret == define.RET_BOSS && game.g.bt_turn + 1 >= BATTLE_MAX_TURN){
			game.g.hp = 0;
			disp_dungeon();
			battleFrame = myGraphic.new_frame(Color.argb(0,0,0,0));
			myGraphic.fadeFrame.addView(battleFrame);
			disp_mons(battleFrame);
			myGraphic.nofade_swap();
			textwin.text_win2(new String(actor + "*\u5fc5\u6bba\u306e\u4e00\u6483\uff01\uff01"),24);
			mySound.play_wav(mySound.WAV_MATTACK);
			myGraphic.flashing(null);
			myGraphic.moving(2);
		}
		else
		if(mon.sp < myUtility.get_random(game.g.param2[define.PARAM_LUCK] / 3 + game.g.param2[define.PARAM_SP] / 2)){
			textwin.text_win2(new String(actor + "*\u56de\u907f\u3057\u305f\uff01"),24);
			mySound.play_wav(mySound.WAV_MISS);
		}
		else{
			int d;
			// Damage is a random(at/2) roll plus at/2, minus a random(ac/2) roll minus ac/2, with
			// a minimum of 1: at 40 and ac 20 give 20 + random(20) - 10 - random(10).
			d = myUtility.get_random(mon.at / 2) + mon.at / 2
				- myUtility.get_random(game.g.ac / 2) - game.g.ac / 2;
			if(d < 1) d = 1;
			game.g.hp -= d;
			if(game.g.hp < 0) game.g.hp = 0;
			String msg = new String(actor + "*" + d + "\u30c0\u30e1\u30fc\u30b8\uff01");
			// The remark depends on the hp left: below a fifth, a third or half of hp_max. A hit
			// of exactly 1 with hp above half gets its own line and sound.
			if(game.g.hp * 5 < game.g.hp_max){
				if(myUtility.get_random(2) == 1){
					msg = msg + "*%R\u3046\u308f\u30fc\u3063\uff01\u6b7b\u306c\u6b7b\u306c\uff01";
				}
				else{
					msg = msg + "*%R\u3077\u304e\u3083\u30fc\u3063\u3063\uff01";
				}
			}
			else if(game.g.hp * 3 < game.g.hp_max){
				if(myUtility.get_random(2) == 1){
					msg = msg + "*%r\u3042\u308c\uff1f\u30e4\u30d0\u304f\u306d\uff1f";
				}
				else{
					msg = msg + "*%r\u30de\u30b8\u3067\u30e4\u30d0\u3044\u3093\u3067\u3059\u3051\u3069\u2025";
				}
			}
			else if(game.g.hp * 2 < game.g.hp_max){
				if(myUtility.get_random(2) == 1){
					msg = msg + "*%y\u75db\u3044\u3067\u3059\u3001\u795e\u3055\u307e\u2025";
				}
				else{
					msg = msg + "*%y\u3061\u3087\u3063\u3068\u75db\u3044\u3093\u3067\u3059\u3051\u3069\u2025";
				}
			}
			else if(d == 1){
				msg = msg + "*%g\u30d6\u30ed\u30c3\u30af\uff01";
			}
			// The scene is rebuilt on fadeFrame and swapped in without a fade, so the shake and
			// flash act on the current monster positions.
			disp_dungeon();
			battleFrame = myGraphic.new_frame(Color.argb(0,0,0,0));
			myGraphic.fadeFrame.addView(battleFrame);
			disp_mons(battleFrame);
			myGraphic.nofade_swap();
			textwin.text_win2(msg,24);

			if(d == 1) mySound.play_wav(mySound.WAV_BLOCK);
			else mySound.play_wav(mySound.WAV_PUNCH);
			myGraphic.flashing(null);
			myGraphic.moving(2);
		}
		// The player must tap past the message, after which GM_MONS_ATTACK3 checks for defeat.
		textwin.cursor_wait(gmode.GM_MONS_ATTACK3);
	}

	public static void do_mons_attack3()
	{
		MainActivity.gnow = gmode.GM_NONE;
		// Defeat always ends the run at GM_BEGIN_GAME, with stats rebuilt by calc_param after the
		// text is queued.
		if(game.g.hp <= 0){
			bt_flg = false;
			mySound.stop_bgm();
			mySound.play_wav(mySound.WAV_CLEAR);
			// RET_LOSE2 for the boss with png 10, otherwise RET_LOSE. The carried stones are lost either way.
			if(game.g.ret == define.RET_BOSS && mon.png == 10){
				game.g.ret = define.RET_LOSE2;
			}
			else{
				game.g.ret = define.RET_LOSE;
			}
			game.g.stone = 0;
			textwin.init_win();
			textwin.t_whiteout(define.FADE_SLOW);
			textwin.t_wav(mySound.WAV_OVER);
			textwin.t_blackout(define.FADE_NORMAL);
			textwin.text_win("\u30d9\u30eb\u306f\u5012\u308c\u3066\u52d5\u3051\u306a\u304f\u306a\u3063\u305f\u2025\u2025");
			textwin.do_win(gmode.GM_BEGIN_GAME);
			MainActivity.pref.game = game.calc_param(game.g);
			game.g = MainActivity.pref.game;
		}
		else do_mons_attack_next();
	}

	public static void do_mons_attack_next()
	{
		mattack_i++;
		// The next attacker runs from GM_MONS_ATTACK. After the last one, bt_teki marks that the
		// monsters have acted and control passes to mattack_ret.
		if(mattack_i < game.g.mons_num){
			MainActivity.gnow = gmode.GM_MONS_ATTACK;
		}
		else{
			game.g.bt_teki = true;
			bt_flg = false;
			event.do_event(mattack_ret);
		}
	}

	static myDungeonEntry make_dung(int floor)
	{
		// Floors 0 to 9 use the table entry unchanged. From floor 10 the table row repeats by last
		// digit and the stats are overridden by formulas.
		myDungeonEntry d = new myDungeonEntry(data.dung_table[floor % 10]);

		if(floor >= 10){
			// Floor 12 gives route (3)/3 + 7 = 8, gold 45000, 26 monsters, 3 boxes, at/df/hp 240,
			// sp 120, exp 220 and stone 450. Floors 10 to 19 give routes 7 to 10.
			d.route = ((floor % 10) + 1) / 3 + 7;
			d.gold = (floor - 3) * 5000;
			d.mons = (floor % 10) * 2 + 22;
			d.boxs = d.route - 5;
			d.mon.at = d.mon.df = d.mon.hp = floor * 20;
			d.mon.sp = floor * 10;
			d.mon.exp = floor * 10 + 100;
			d.mon.stone = floor * 50 - 150;
			d.mon.item = 9;
			d.mon.nlow = 2;
			d.mon.num = 4;
		}
		return d;
	}

	static myMonEntry mon;

	static void make_mon()
	{
		// Floors below 10 pick from 4 kinds per floor by slot. Higher floors pick from 5 kinds in
		// a block chosen by (floor+6) % 8: floor 12 uses entries 10 to 14.
		if(game.g.floor < 10){
			mon = new myMonEntry(data.mons_table[game.g.floor * 4 + (game.g.mons_id % 4)]);
		}
		else{
			mon = new myMonEntry(data.mons_table[((game.g.floor + 6) % 8) * 5 + (game.g.mons_id % 5)]);
		}
		// Each dung.mon value acts as a multiplier in tenths of the table value: dung.mon.at 240
		// on a table at of 10 gives 240.
		mon.at = (dung.mon.at * mon.at) / 10;
		mon.df = (dung.mon.df * mon.df) / 10;
		mon.hp = (dung.mon.hp * mon.hp) / 10;
		mon.sp = (dung.mon.sp * mon.sp) / 10;
		mon.exp = (dung.mon.exp * mon.exp) / 10;
		mon.stone = (dung.mon.stone * mon.stone) / 10;
		mon.item = (dung.mon.item * mon.item) / 10;
		mon.nlow = (dung.mon.nlow * mon.nlow) / 10;
		mon.num = (dung.mon.num * mon.num) / 10;
		// Group size is capped at 4, the size of the per-slot arrays. Some png values are capped
		// at 3.
		if(mon.num > 4) mon.num = 4;
		switch(mon.png){
		case 0:
		case 4:
		case 6:
		case 12:
		case 13:
			if(mon.num >= 4) mon.num = 3;
			break;
		}
		// The bounds are then forced into 1 <= nlow <= num, so the roll in do_move_end is never
		// negative.
		if(mon.num < 1) mon.num = 1;
		if(mon.nlow < 1) mon.nlow = 1;
		if(mon.nlow > mon.num) mon.nlow = mon.num;
	}

	static void make_mon_boss()
	{
		mon = new myMonEntry(data.boss[game.g.mons_id]);
		if(game.g.floor >= 10){
			// From floor 10 the boss stats are formulas: floor 12 gives at/df 360, hp 2400, sp
			// 120, exp 2200 and stone 4500.
			mon.at = mon.df = game.g.floor * 30;
			mon.hp = game.g.floor * 200;
			mon.sp = game.g.floor * 10;
			mon.exp = game.g.floor * 100 + 1000;
			mon.stone = game.g.floor * 500 - 1500;
		}
	}

	static final int[] boss_pict = {
		R.drawable.boss00,
		R.drawable.boss01
	};
	static final int[] mon_pict = {
		R.drawable.mon00,
		R.drawable.mon01,
		R.drawable.mon02,
		R.drawable.mon03,
		R.drawable.mon04,
		R.drawable.mon05,
		R.drawable.mon06,
		R.drawable.mon07,
		R.drawable.mon08,
		R.drawable.mon09,
		R.drawable.mon10,
		R.drawable.mon11,
		R.drawable.mon12,
		R.drawable.mon13,
		R.drawable.mon14
	};

	static ImageView[] mon_view = new ImageView[4];
	static boolean bt_flg;
	static FrameLayout battleFrame;

	static void change_dir2(int i)
	{
		do{
			// Picks a drift step of -1, 0 or 1 on each axis and rolls again until the two are not
			// both 0.
			bt_mon_pt2[i].x = myUtility.get_random(3) - 1;
			bt_mon_pt2[i].y = myUtility.get_random(3) - 1;
		}while(bt_mon_pt2[i].x == 0 && bt_mon_pt2[i].y == 0);
	}

	static void disp_mons(FrameLayout frame)
	{
		int i,x;

		// Normal battles show the monster name and one sprite per living slot. A boss is drawn by
		// disp_boss, and only its hp readout and bar come from here.
		if(game.g.ret != define.RET_BOSS){
			game.disp_param(frame,320 + 192,36,mon.name,Color.WHITE,0,null);
		}

		for(i=0;i<game.g.mons_num;i++){
			if(bt_mon_flg[i]){
				// Living monsters are spread evenly over the 640-pixel view: with 2 monsters,
				// slots sit at x 533 and 746.
				x = 640 / (game.g.mons_num+1) * (i+1) + 320;
				if(game.g.ret != define.RET_BOSS){
					mon_view[i] = myGraphic.load_image(mon_pict[mon.png]);
					frame.addView(mon_view[i],
							  myGraphic.createParam(
								bt_mon_pt[i].x + x - 145,
								bt_mon_pt[i].y + 276 - 206,
								290,
								412
							  ));
				}

				myGraphic.draw_text(frame,x,
					476,24,
					new String(String.format("%d",game.g.mons_hp[i])),
					Color.WHITE,
					true);

				frame.addView(myGraphic.color_view(Color.BLACK),
					myGraphic.createParam(x - 40,
					502,
					80,
					10));
				int c = Color.CYAN;
				// The bar is cyan, yellow below half of max hp and red below a fifth. 30 of 120 hp
				// gives a 20-pixel yellow bar.
				if(game.g.mons_hpmax[i] > game.g.mons_hp[i] * 2) c = Color.YELLOW;
				if(game.g.mons_hpmax[i] > game.g.mons_hp[i] * 5) c = Color.RED;
				frame.addView(myGraphic.color_view(c),
					myGraphic.createParam(x - 40,
					502,
					game.g.mons_hp[i] * 80 / game.g.mons_hpmax[i],
					10 ));
			}
		}
	}

	/**
	 * Per-slot state: alive flag, current wobble offset and drift step. Sized 4, the largest
	 * group.
	 */
	static boolean[] bt_mon_flg = new boolean[4];
	static point[] bt_mon_pt = new point[4];
	static point[] bt_mon_pt2 = new point[4];

	static void battle_disp()
	{
		int i;

		// While bt_flg is set, each living monster drifts one pixel per call, changes direction on
		// a random(20) roll of 1, and reverses at ±MON_MOVE_WIDTH. The battle frame is then
		// redrawn.
		if(bt_flg){
			for(i=0;i<game.g.mons_num;i++){
				if(bt_mon_flg[i]){
					if(myUtility.get_random(20) == 1){
						change_dir2(i);
					}
					if(bt_mon_pt[i].x >= MON_MOVE_WIDTH){
						bt_mon_pt2[i].x = -1;
					}
					if(bt_mon_pt[i].x <= -MON_MOVE_WIDTH){
						bt_mon_pt2[i].x = 1;
					}
					if(bt_mon_pt[i].y >= MON_MOVE_WIDTH){
						bt_mon_pt2[i].y = -1;
					}
					if(bt_mon_pt[i].y <= -MON_MOVE_WIDTH){
						bt_mon_pt2[i].y = 1;
					}
					bt_mon_pt[i].x += bt_mon_pt2[i].x;
					bt_mon_pt[i].y += bt_mon_pt2[i].y;
				}
			}
			battleFrame.removeAllViews();
			disp_mons(battleFrame);
		}
	}

	public static final int BATTLE_MAX_TURN = 10;

	static void disp_boss(FrameLayout frame)
	{
		// The boss picture fills a tall 620x720 area in place of the normal sprites.
		game.disp_param(frame,320,36,mon.name,Color.WHITE,0,null);
		mon_view[0] = myGraphic.load_image(boss_pict[mon.png]);
		frame.addView(mon_view[0],myGraphic.createParam(
			330,
			0,
			620,
			720));
	}

	public static void do_battle()
	{
		int i;

		// The floor and monster data are rebuilt here, so a battle resumed from a save gets dung
		// and mon again. Boss 10 uses floor 9's floor data.
		if(game.g.ret == define.RET_BOSS){
			if(game.g.mons_id == 10){
				dung = make_dung(9);
			}
			else{
				dung = make_dung(game.g.floor);
			}
			make_mon_boss();
		}
		else{
			dung = make_dung(game.g.floor);
			make_mon();
		}
		// The sizes in define are set again because disp_dungeon draws the minimap, which loops
		// over DUNGGEON_SIZE.
		define.ROUTE_SIZE = dung.route;
		define.DUNGGEON_SIZE = define.ROUTE_SIZE * 2 + 1;
		define.TBL_SIZE = define.ROUTE_SIZE * define.ROUTE_SIZE;
		define.TBL_SIZE2 = define.DUNGGEON_SIZE * define.DUNGGEON_SIZE;

		b_clear = true;
		// Slot flags must be set before disp_dungeon, which draws the boss only when bt_mon_flg[0]
		// is true. A slot with hp 0 from a saved battle stays down.
		for(i=0;i<game.g.mons_num;i++){
			bt_mon_pt[i] = new point(4 - myUtility.get_random(9),4 - myUtility.get_random(9));
			bt_mon_pt2[i] = new point();
			change_dir2(i);
			bt_mon_flg[i] = (game.g.mons_hp[i] != 0);
			if(bt_mon_flg[i]) b_clear = false;
		}

		disp_dungeon();
		battleFrame = myGraphic.new_frame(Color.argb(0,0,0,0));
		myGraphic.fadeFrame.addView(battleFrame);
		disp_mons(battleFrame);
		mySound.play_bgm(mySound.BGM_BATTLE,true);
		myGraphic.fade_bg(define.FADE_FAST,gmode.GM_BATTLE_TALK);
	}

	public static void do_battle_talk()
	{
		textwin.init_win();
		bt_flg = true;
		// Boss 10 has its own exchange. Every other monster speaks its mon.talk line.
		if(game.g.ret == define.RET_BOSS && game.g.mons_id == 10){
			textwin.mons_win("\u30d9\u30eb\u304f\u3093\u3001\uff32\uff30\uff27\u306e\u304a\u7d04\u675f\uff01\u88cf\u5207\u308a\u306e\u30e9\u30b9\u30dc\u30b9\u3060\u3088\uff01\uff01");
			textwin.talk_win(define.CHARA_BERU1,"\u795e\u3055\u307e\u3001\u5e73\u58cc\u904b\u8ee2\u3059\u304e\u3067\u3059\u3088\uff01");
		}
		else{
			textwin.mons_win(mon.talk);
		}
		textwin.do_win(gmode.GM_BATTLE_TOP);
	}

	public static void do_battle_top()
	{
		// Monsters strike first when their sp beats param2[PARAM_SP]/2 plus a roll. mons_attack returns
		// here with bt_teki true, so the second pass goes on to the menu.
		if(game.g.bt_teki == false && mon.sp >
			myUtility.get_random(
				game.g.param2[define.PARAM_SP] + (game.g.param2[define.PARAM_LUCK] / 2)
				) + (game.g.param2[define.PARAM_SP] / 2))
		{
			mons_attack(gmode.GM_BATTLE_TOP);
		}
		else
		if(game.g.hint == 1){
			textwin.init_win();
			textwin.talk_win(define.CHARA_LILIRUKA,"\u30d9\u30eb\u3055\u307e\u3001\u6226\u95d8\u4e2d\u306f\uff13\uff24\u753b\u9762\u3092\u76f4\u63a5\u30bf\u30c3\u30c1\u3059\u308b\u3068\u901a\u5e38\u653b\u6483\u306b\u306a\u308a\u307e\u3059\u3088\u3002");
			game.g.hint = 2;
			textwin.do_win(gmode.GM_BATTLE_MENU);
		}
		else{
			do_battle_menu_setup();
		}
	}

	public static void do_battle_menu_retry()
	{
		// Rebuilds the battle scene without a fade before reopening the menu, for returns from the
		// status screen, the inventory or a cancelled spell.
		disp_dungeon();
		battleFrame = myGraphic.new_frame(Color.argb(0,0,0,0));
		myGraphic.fadeFrame.addView(battleFrame);
		disp_mons(battleFrame);
		myGraphic.nofade_swap();
		do_battle_menu_setup();
	}


	public static void do_battle_menu_setup()
	{
		// The full-view button is added before the input window, so a tap on the scene can choose
		// attack.
		bt_flg = true;

		bt_button();

		// For RET_BOSS the escape entry is null, so a boss battle cannot be fled.
		textwin.input_win8(new String(String.format(
			"\u3069\u3046\u3059\u308b\uff1f\uff08\u30bf\u30fc\u30f3\uff1a%d/%d\uff09",
			game.g.bt_turn + 1,BATTLE_MAX_TURN)),
			"\u25a0\u653b\u6483\u3059\u308b",
			"\u25a1\u30b9\u30c6\u30fc\u30bf\u30b9",
			"\u25a0\u653b\u6483\u9b54\u6cd5",
			"\u25a1\u6301\u3061\u7269",
			"\u25a0\u9632\u5fa1\u9b54\u6cd5",
			null,
			"\u25a0\u56de\u5fa9\u9b54\u6cd5",
			game.g.ret == define.RET_BOSS ? null : "\u25a1\u9003\u3052\u308b",
			gmode.GM_BATTLE_MENU);
		mySound.play_wav(mySound.WAV_TICK);
	}

	static ImageView battle_btn = null;

	public static void idle_battle_menu()
	{
		if(!bt_flg) return;
		if(battle_btn == null) return;

		// The full-view button blinks between alpha 1.0 and 0.1 every 8 ticks of flash_count.
		if(MainActivity.flash_count % 8 == 1){
			for(int i=0;i<4;i++){
				if((MainActivity.flash_count / 8) % 2 == 1){
					battle_btn.setAlpha(1.0f);
				}
				else{
					battle_btn.setAlpha(0.1f);
				}
			}
		}
	}

	static View.OnClickListener battleClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			// A tap anywhere on the scene is menu id 0, a normal attack, and only while the menu
			// waits for input.
			if(!bt_flg) return;
			if(MainActivity.gnow != gmode.GM_INPUT_WAIT) return;
			do_battle_menu(0);
		}
	};

	static void bt_button()
	{
		// A single transparent-looking button covering the 640x480 view area at (320,36).
		battle_btn = myGraphic.load_image(R.drawable.bcursor);
		battle_btn.setSoundEffectsEnabled(true);
		battle_btn.setOnClickListener(battleClick);
		battle_btn.setAlpha(0.1f);
		myGraphic.gameFrame.addView(battle_btn,myGraphic.createParam(320,36,640,480));
	}

	static void end_battle_menu()
	{
		bt_flg = false;
		// acnt is reset here so each command starts a new follow-up chain for do_attack3.
		acnt = 0;
		myGraphic.gameFrame.removeView(battle_btn);
		battle_btn = null;
		textwin.init_win();
	}

	public static void do_battle_menu(int id)
	{
		end_battle_menu();
		switch(id){
		case 0:
			do_attack();
			break;
		case 1:
			// The status screen returns through GM_BATTLE_MENU_RETRY, which rebuilds the scene.
			game.g_cmd_ret = define.gmode.GM_BATTLE_MENU_RETRY;
			game.disp_status2();
			myGraphic.fade_bg(define.FADE_FAST,gmode.GM_STATUS);
			break;
		case 2:
			do_magic(define.MAGIC_TYPE_AT,gmode.GM_ATTACK_END,gmode.GM_BATTLE_MENU_RETRY);
			break;
		case 3:
			// g_battle true tells the inventory it was opened during a battle.
			game.g_battle = true;
			game.g_cmd_ret = define.gmode.GM_BATTLE_MENU_RETRY;
			game.do_inventry();
			break;
		case 4:
			// All three spell types end at GM_ATTACK_END when cast, so the usual end-of-attack
			// check and monster turn follow.
			do_magic(define.MAGIC_TYPE_DF,gmode.GM_ATTACK_END,gmode.GM_BATTLE_MENU_RETRY);
			break;
		case 6:
			do_magic(define.MAGIC_TYPE_RP,gmode.GM_ATTACK_END,gmode.GM_BATTLE_MENU_RETRY);
			break;
		case 7:
			textwin.init_win();
			// Fleeing succeeds when a roll on param2[PARAM_SP] beats a roll on the monster's sp. Failure
			// goes to GM_ATTACK_END, the same path as after an attack.
			if(myUtility.get_random(game.g.param2[define.PARAM_SP]) > myUtility.get_random(mon.sp)){
				MainActivity.pref.game = game.calc_param(game.g);
				game.g = MainActivity.pref.game;
				battleFrame.removeAllViews();
				textwin.text_win("\u8131\u51fa\u6210\u529f\uff01");
				mySound.play_wav(mySound.WAV_PYA);
				textwin.do_win(gmode.GM_DUNG_RETRY);
			}
			else{
				textwin.text_win("\u8131\u51fa\u5931\u6557\uff01");
				textwin.do_win(gmode.GM_ATTACK_END);
				mySound.play_wav(mySound.WAV_BOO);
			}
			break;
		default:
			break;
		}
	}
}
