import javax.microedition.lcdui.Graphics;

/**
 * A game object: the player, party members, actors, pushable blocks, map objects, trigger areas.
 * Its position is its sprite's posX/posY (14-bit fixed point); data holds the per-object values
 * from the level record. The layouts the game uses (all indices are data[i]):
 * <ul>
 * <li>party member (type 0): [0] sequence, [1] class, [2]/[3] size in cells, [4] character id,
 * [5] the player's answer in the last message box of command 157 (GameCanvas.CHOICE), [7] HP (0..200), [26]/[27] map and chunk, [28] selected item row. Its position is its centre.</li>
 * <li>actor (type 3): [0] sequence, [2]/[3] size in cells, [4] character id, [10] mode (1 walks
 * to and fro along x, 3 and 4 are run by the timelines), [11] walking direction (1 right, -1
 * left), [13] stat, and the interaction fields of type 16. Its position is its centre.</li>
 * <li>block (type 11): [0] sequence, [2]/[3] size in cells; it can be pushed. Top left corner.</li>
 * <li>thing of decals (type 15, findObject type 2): [0] sequence, [4] 1 lists it for the timelines
 * (Renderer.updateEntities). Top left corner.</li>
 * <li>container, door, sign or shop (type 16): [2] closed sequence, [3] opening sequence, [4]
 * open sequence, [5]/[6] size in pixels, [7] 1 keeps it solid once open, [13] text table, [14]
 * talk text, [16] talk script, [17] opening text, [19] script after opening, [20] 1 while
 * closed, [21] 1 while locked, [22] shop (1 sells its slots, 2 buys them back), [25] text once
 * open, [26] 1 leaves slot 0 open after giving, [28] bits 8 << s of the slots given, [29..34]
 * the units the slots give, [35..40] the units it needs before it opens (-1 none). -1 is no
 * text or script. Top left corner.</li>
 * <li>exit (type 21, an entity): [0]/[1] map and chunk it leads to, [2]/[3] size in pixels,
 * [4]/[5] where the player enters there, in pixels.</li>
 * </ul>
 *
 * The statics hold the player's pad state and a few per-level flags, and the per-object routines
 * that the Renderer calls after Camera.makeCurrent(o).
 */
final class Sprite2 {

    // ----------------------------------------------------------------------------------------
    // Pad masks, as in GameCanvas.keysHeld: a digit key or its arrow.

    private static final int UP = 1028, DOWN = 2304, LEFT = 4112, RIGHT = 8256;

    /** Walking speed: 2 pixels per 70 ms of frame time, in 14-bit fixed point. */
    private static final int WALK_RATE = 2 << 14;

    /** Sheets of the objects: characters (party and actors) and things (blocks, containers). */
    static final int PEOPLE_SHEET = 13, THINGS_SHEET = 14;

    // ----------------------------------------------------------------------------------------
    // Static state

    /**
     * The player's facing as one pad mask (UP 1028, DOWN 2304, LEFT 4112, RIGHT 8256). The push and
     * selection scans probe the cells it points at, and the camera leads in its direction.
     */
    static int playerFacing = DOWN;
    /** Camera pad mode: 3 pans the view with the keys, 6 and 7 follow faster. */
    static int cameraMode;
    /** Facing mask that, with control mode 1, command 152 turns into the FIRE key. */
    static int defaultKeys;
    /** Player state; command 152 keeps waiting while it is 4. */
    static int state;
    /** Action that overrides the action word of command 152; cleared when a script ends. */
    static int pendingAction;
    /** 100 blocks pushing and animates cursors[10]. */
    static int currentAction;
    /** Set by updateAction while the message box is closed (GameCanvas.messageBoxClosed). */
    static boolean inputPending;
    /** True makes the test move of command 152 count as not refused. */
    static boolean moveSuppressed;
    /** Dialog finished: mirrors the result of Renderer.updateTextPanel. */
    static boolean dialogDone;
    /** Set when a level load starts. */
    static boolean levelLoadStarted;
    /** The options' hint row (Renderer.toggleHints): while it is on, loading shows a random hint. */
    static boolean showHints;
    /** Draw list state, kept by the GameCanvas draw list. */
    static int drawCount;
    static boolean sorted;
    /** Set to 1, 0 when leaving screen 15. */
    static int pendingKind, pendingSub;
    /** Renderer.isReady needs it at 0. */
    static int resourcesOpen;
    static int pendingMoves;
    static int count;
    /** Where the player enters the next room, in pixels (Camera.moveToRoom); -1 keeps the start. */
    static int entryX = -1, entryY = -1;

    // ----------------------------------------------------------------------------------------
    // Instance state

    /** Position (posX/posY, 14-bit fixed point) and animation. Never null. */
    Sprite sprite;
    /** Level record opcode: 0 party member, 3 actor, 9 map object, 10, 14, 16, 20 to 25... */
    int type;
    /** Object id from the level record (the key of the idTables rows). */
    int id;
    /** Per-object values; see the class comment. */
    int[] data;
    /** (y << 8) + x of the position in pixels, refreshed as the object moves. */
    int packedPos;
    /** -100 keeps an actor out of the view test. */
    int group;
    /** What a shop (type 16 with [22] set) sells: one row of the values of its slot units. */
    Row priceRow;
    /** Set from record argument 13 for actors (type 3) not in mode 0 or 2. */
    Stat stats = new Stat();
    /** Scripted move (move): where it ends, and whether it is under way. */
    int moveX, moveY;
    boolean moving;

    /** A row of a value table. */
    static final class Row {
        int row;
        Table cells;
    }

    /** Rows of values. */
    static final class Table {
        int[][] rows;

        int count(int row) {
            return rows[row].length;
        }

        int value(int row, int i) {
            return rows[row][i];
        }
    }

    /** A single stored value. */
    static final class Stat {
        int value;

        void setValue(int value) {
            this.value = value;
        }
    }

    /** An object around an existing sprite (the timeline objects of Renderer.startScript). */
    Sprite2(Sprite sprite, int id, int type, int[] data) {
        // A null sprite is replaced by an empty one at (0, 0), which keeps the never-null rule of
        // the field.
        this.sprite = sprite != null ? sprite : new Sprite(null, 0, 0, null);
        this.id = id;
        this.type = type;
        // Objects built without values get zeros, so reads of the usual indices are safe.
        this.data = data != null ? data : new int[32];
        // packedPos is valid from construction on, before the first move.
        locate(this);
        // The slot fields [28..34] are read only when the values reach index 34; shorter arrays
        // skip both setups below.
        if (type == 16 && this.data.length > 34) {
            // Slots with no unit count as given, so the interaction only offers the others.
            for (int s = 0; s < 6; s++) {
                if (this.data[29 + s] < 0) {
                    // Slot s sets bit 8 << s, so slot 0 sets 8 and slot 5 sets 256; the bits below
                    // 8 are not touched here.
                    this.data[28] |= 8 << s;
                }
            }
        }
        if (type == 16 && this.data.length > 34 && this.data[22] != 0) {
            // A shop: its price row holds the value (unit column 10) of each unit it sells.
            int n = 0;
            // Only slots with a unit take a column, in slot order. With units in slots 0 and 3 the
            // row is {value of slot 0's unit, value of slot 3's unit}, so once a slot is empty a
            // column number is not a slot number.
            for (int s = 0; s < 6; s++) {
                if (this.data[29 + s] >= 0) {
                    n++;
                }
            }
            Table t = new Table();
            // A shop whose slots all hold -1 gets a row of length 0.
            t.rows = new int[1][n];
            n = 0;
            for (int s = 0; s < 6; s++) {
                if (this.data[29 + s] >= 0) {
                    t.rows[0][n++] = GameCanvas.unitTable[this.data[29 + s]][10];
                }
            }
            // priceRow.row stays 0, the only row of its table.
            priceRow = new Row();
            priceRow.cells = t;
        }
    }

    /** An object from a level record at pixel position (x, y), with no sheet yet. */
    Sprite2(int id, int type, int x, int y, int[] data) {
        this(new Sprite(null, x, y, null), id, type, data);
    }

    // ----------------------------------------------------------------------------------------
    // Level building (Renderer.loadLevel)

    /**
     * Values of a party member (opcode 0) built in map map, chunk chunk: the record arguments,
     * at least 29 long, with the map and chunk in [26] and [27].
     */
    static int[] partyMemberValues(int[] args, int map, int chunk) {
        // At least 29 values so that [26] and [27] exist. For example, 20 arguments give 29 values
        // with [20..25] and [28] zero. Longer records keep all their arguments.
        int[] v = new int[args.length > 29 ? args.length : 29];
        System.arraycopy(args, 0, v, 0, args.length);
        v[26] = map;
        v[27] = chunk;
        return v;
    }

    /** Values of an actor (opcode 3): the record arguments. */
    static int[] actorValues(int[] args) {
        // The record array itself becomes the values; nothing is copied.
        return args;
    }

    /**
     * Values of a map object (opcode 9): the record arguments with [0], the map-object type id,
     * turned into its row in the map-object table (GameCanvas.mapObjectRows rows are {id, row}).
     */
    static int[] convertArgs(int[] args) {
        if (args.length > 0 && GameCanvas.mapObjectRows != null) {
            // The arguments are changed in place. A negative lookup result leaves [0] as the type
            // id.
            int row = Camera.lookup(GameCanvas.mapObjectRows, args[0]);
            if (row >= 0) {
                args[0] = row;
            }
        }
        return args;
    }

    /**
     * The type 10 object that opcode 23 puts in items at (x, y). [9] is the index of its entity
     * in cellObjects, which Renderer builds next from the same arguments and whose size it uses.
     */
    static Sprite2 createAt(int x, int y, int[] args, int entity) {
        // At least 10 values so that [9] exists.
        int[] v = new int[args.length > 10 ? args.length : 10];
        System.arraycopy(args, 0, v, 0, args.length);
        v[9] = entity;
        // Id -1, since the object has no record id of its own.
        return new Sprite2(-1, 10, x, y, v);
    }

    /** Extra arguments of an opcode 20 entity; their meaning is not known yet. */
    static void processOp(int[] args) {
    }

    /**
     * Moves the items object of an opcode 23 entity (its slot is in [4]) to the entity's position
     * after the entity was moved to map map, chunk chunk.
     */
    static void placeSprite(Sprite2 o, int map, int chunk) {
        // A missing table, map, chunk or values array makes this a silent no-op.
        if (o == null || o.data.length <= 4 || GameCanvas.items == null || map < 0 || map >= GameCanvas.items.length
                || GameCanvas.items[map] == null || chunk < 0 || chunk >= GameCanvas.items[map].length
                || GameCanvas.items[map][chunk] == null) {
            return;
        }
        int slot = o.data[4];
        if (slot < 0 || slot >= GameCanvas.items[map][chunk].length) {
            return;
        }
        Sprite2 a = GameCanvas.items[map][chunk][slot];
        // An entity whose slot points back at itself has nothing to move.
        if (a == null || a == o) {
            return;
        }
        boolean shown = map == GameCanvas.currentMap && chunk == GameCanvas.currentRoom;
        // In the shown room the cells are cleared at the old position before the move and marked
        // at the new one after it. Objects of other rooms move without touching the grid.
        if (shown) {
            Renderer.clearOccupied(a);
        }
        a.sprite.posX = o.sprite.posX;
        a.sprite.posY = o.sprite.posY;
        locate(a);
        if (shown) {
            Renderer.markOccupied(a, false);
        }
    }

    /** Per-level pad and action state back to rest, before a level is built. */
    static void reset() {
        // dialogDone, entryX/entryY and cameraMode are kept here; clear() also resets dialogDone
        // and entryX.
        playerFacing = DOWN;
        state = 0;
        pendingAction = 0;
        currentAction = 0;
        pendingMoves = 0;
        inputPending = false;
        moveSuppressed = false;
        drawCount = 0;
        sorted = false;
    }

    /**
     * After a level is built: the player is the party member of header byte 5, every party
     * member's packedPos follows its position, and the player enters where an exit said.
     */
    static void init() {
        Sprite2[] list = GameCanvas.sharedObjects;
        for (int i = 0; i < list.length; i++) {
            // Every party member is located before the player is picked, so all packedPos values
            // match the built positions.
            locate(list[i]);
        }
        GameCanvas.player = list[GameCanvas.playerIndex];
        // Only entryX is tested. It goes back to -1 afterwards, so an entry position is applied to
        // one build only.
        if (entryX >= 0) {
            GameCanvas.player.sprite.setPosition(entryX, entryY);
            locate(GameCanvas.player);
            entryX = -1;
        }
    }

    /**
     * New game (main menu "new game", the overwrite confirmation): the party starts over with
     * full health, the starting inventory and money, three continues, in room (0, 0).
     */
    static void clear() {
        reset();
        dialogDone = false;
        GameCanvas.newGameTables();
        for (int i = 0; i < GameCanvas.counters.length; i++) {
            GameCanvas.counters[i] = 0;
        }
        // After all counters are zeroed, counter 1 starts at -1.
        GameCanvas.counters[1] = -1;
        GameCanvas.continues[0] = 3;
        GameCanvas.lives = 0;
        GameCanvas.startMap = 0;
        GameCanvas.startRoom = 0;
        GameCanvas.playMode = 0;
        GameCanvas.restoringSave = false;
        GameCanvas.exitRequested = false;
        GameCanvas.keepParty = false;
        GameCanvas.gameSuspended = false;
        entryX = -1;
    }

    // ----------------------------------------------------------------------------------------
    // Per frame (Renderer.updateFrame)

    /** Start of a game frame: a push can only start from this frame's blocked walk. */
    static void beginFrame() {
        GameCanvas.canPush = false;
    }

    /**
     * Free mode: walks o in the direction of the held pad keys (the player's facing follows
     * them). A walk into something that stops it may push it (GameCanvas.canPush); while a push
     * runs the player only follows the block.
     */
    static void updateMovement(Sprite2 o) {
        // While a block is being pushed, walking is skipped here.
        if (o == null || GameCanvas.pushedObject != null) {
            return;
        }
        // testMove also returns true when no key is held, so the key test keeps an idle player
        // from arming a push.
        if (testMove(o) && (GameCanvas.keysHeld & (UP | DOWN | LEFT | RIGHT)) != 0) {
            GameCanvas.canPush = true;
        }
    }

    /** Keeps o inside the map and its packedPos current. */
    static void clampToMap(Sprite2 o) {
        if (o == null) {
            return;
        }
        // Map size in pixels, turned into fixed point to compare with posX/posY.
        int w = Camera.getMapWidth() << 14;
        int h = Camera.getMapHeight() << 14;
        if (o.sprite.posX < 0) {
            o.sprite.posX = 0;
        } else if (o.sprite.posX >= w) {
            // The far edge clamps to the last pixel: on a map 90 pixels wide, posX becomes 89 <<
            // 14.
            o.sprite.posX = w - (1 << 14);
        }
        if (o.sprite.posY < 0) {
            o.sprite.posY = 0;
        } else if (o.sprite.posY >= h) {
            o.sprite.posY = h - (1 << 14);
        }
        locate(o);
    }

    /**
     * One step of o in the direction of GameCanvas.keysHeld, each axis on its own so o slides
     * along walls. Returns true when o did not move: no direction held, or the way is blocked.
     * For the player, the facing (playerFacing) follows the keys, horizontal winning on diagonals.
     */
    static boolean testMove(Sprite2 o) {
        if (o == null) {
            return true;
        }
        int keys = GameCanvas.keysHeld;
        // With opposite keys both held, right wins over left and down wins over up.
        int dx = (keys & RIGHT) != 0 ? 1 : (keys & LEFT) != 0 ? -1 : 0;
        int dy = (keys & DOWN) != 0 ? 1 : (keys & UP) != 0 ? -1 : 0;
        if (dx == 0 && dy == 0) {
            return true;
        }
        if (o == GameCanvas.player) {
            // Horizontal wins on diagonals: holding up and right faces RIGHT.
            playerFacing = dx > 0 ? RIGHT : dx < 0 ? LEFT : dy > 0 ? DOWN : UP;
        }
        int step = step();
        boolean moved = false;
        // x moves first, then y is tested from the new x. A wall on one axis still lets the other
        // axis move, which is the sliding.
        if (dx != 0 && canEnter(o.sprite.posX + dx * step, o.sprite.posY, dx, 0)) {
            o.sprite.posX += dx * step;
            moved = true;
        }
        if (dy != 0 && canEnter(o.sprite.posX, o.sprite.posY + dy * step, 0, dy)) {
            o.sprite.posY += dy * step;
            moved = true;
        }
        if (moved) {
            locate(o);
        }
        return !moved;
    }

    /**
     * This frame's walking step: WALK_RATE per 70 ms, at least one pixel and at most 4, so a long
     * frame cannot step over a 9 pixel cell.
     */
    static int step() {
        // frameTime is in ms: 35 gives 1 << 14 (1 pixel) and 70 gives 2 << 14. 210 would give 6
        // pixels and is cut to 4. A zero or negative frame time still moves one pixel.
        int step = (int) (WALK_RATE * GameCanvas.frameTime / 70);
        if (step <= 0) {
            step = 1 << 14;
        } else if (step > 4 << 14) {
            step = 4 << 14;
        }
        return step;
    }

    /**
     * True when the cell 3 pixels ahead of (x, y) in direction (dx, dy) is inside the map and not
     * blocked.
     */
    private static boolean canEnter(int x, int y, int dx, int dy) {
        // Fixed point to pixels, then 3 pixels ahead along the move; dx and dy are -1, 0 or 1.
        int px = (x >> 14) + dx * 3;
        int py = (y >> 14) + dy * 3;
        // A probe outside the map counts as blocked.
        if (px < 0 || py < 0 || px >= Camera.getMapWidth() || py >= Camera.getMapHeight()) {
            return false;
        }
        return !GameCanvas.isBlocked(GameCanvas.cellIndex(px), GameCanvas.cellIndex(py));
    }

    /**
     * An actor near the view acts: in mode 1 it walks along x at half the player's speed and
     * turns back where its way is blocked (walls, objects, the player), keeping its own cell
     * marked in the flag map.
     */
    static void updateBehavior(Sprite2 o, boolean inView) {
        if (o == null || o.data.length <= 11 || o.data[10] != 1) {
            return;
        }
        // Any negative [11] walks left; 0 or a positive value walks right.
        int dir = o.data[11] < 0 ? -1 : 1;
        // The step runs between setObjectState(o, 1, true) and setObjectState(o, 0, true), the
        // same pairing stepMove uses for objects other than the player.
        GameCanvas.setObjectState(o, 1, true);
        // Half of this frame's step, so a 2 pixel step becomes 1.
        int x = o.sprite.posX + dir * (step() >> 1);
        if (canEnter(x, o.sprite.posY, dir, 0)) {
            o.sprite.posX = x;
            locate(o);
        } else {
            // A blocked actor stays put this frame and only reverses; the next frame tries the
            // other way.
            o.data[11] = -dir;
        }
        GameCanvas.setObjectState(o, 0, true);
    }

    /** Actors that keep running their behaviour outside free mode: those the timelines run. */
    static boolean isActive(Sprite2 o) {
        // Modes 3 and above pass this test; mode 1 does not.
        return o != null && o.type == 3 && o.data.length > 10 && o.data[10] >= 3;
    }

    /** Restarts the running sequence of o from its first frame. */
    static void resetAnimation(Sprite2 o) {
        // A negative elapsed or sequence leaves the sprite as it is.
        if (o != null && o.sprite.elapsed >= 0 && o.sprite.sequence >= 0) {
            o.sprite.setSequence(o.sprite.sequence);
        }
    }

    /** Plays sequence seq on o (11 is the push animation). */
    static void startAnimation(int seq, Sprite2 o) {
        if (o != null) {
            o.sprite.setSequence(seq);
        }
    }

    /** Shows frame frame of the running sequence of o. */
    static void setFrame(Sprite2 o, int frame) {
        if (o != null) {
            o.sprite.frame = frame;
            // Only a positive elapsed is reset, so the chosen frame starts its duration afresh; a
            // negative value is kept.
            if (o.sprite.elapsed > 0) {
                o.sprite.elapsed = 0;
            }
        }
    }

    /**
     * Only the shared player state changes; o is not read.
     */
    static void setState(int s, Sprite2 o) {
        state = s;
    }

    /**
     * The "finished" indicator (cursors[6]) shows while a one-pass animation of o (the push) has
     * played out.
     */
    static boolean checkFinished(Sprite2 o) {
        // A sprite without a sheet never counts as finished.
        return o != null && o.sprite.sheet != null && o.sprite.repeatsLeft == 0 && o.sprite.isEnded();
    }

    /** After the selected item was highlighted by Renderer.validateSelection: o shows it afresh. */
    static void refresh(Sprite2 o) {
        resetAnimation(o);
    }

    /** Alert mode of the dialog panel (command 157). */
    static void flush() {
    }

    /**
     * The packed move of a party member's scripted move whose speed word is -1 (Renderer.moveObject):
     * row cells in direction dir, as move reads them.
     */
    static int packMove(Sprite2 o, int row, int dir, int mask, int base) {
        // This is the same packing that move reads: row 3 with dir 4 gives 28, three cells left.
        return row << 3 | dir;
    }

    /**
     * Scripted move (commands 110 and 150): speed packs the way, cells << 3 | direction, with the
     * directions 0 right, 1 up right, 2 up, 3 up left, 4 left, 5 down left, 6 down, 7 down right.
     * With facing 0 the object turns the way it goes (the player's playerFacing, an actor's [11]); -1
     * keeps its facing. The object then walks there at walking speed, a step each time
     * stepMove runs (command 150's wait, GameCanvas.stepObjectMove).
     */
    void move(int speed, int facing) {
        // Speed 20 is 2 cells in direction 4, so moveX = posX - (18 << 14) at 9 pixels per cell.
        // Diagonals go that many cells on both axes.
        int cells = speed >> 3;
        int dir = speed & 7;
        int dx = dir == 0 || dir == 1 || dir == 7 ? 1 : dir >= 3 && dir <= 5 ? -1 : 0;
        int dy = dir >= 1 && dir <= 3 ? -1 : dir >= 5 ? 1 : 0;
        moveX = sprite.posX + (dx * cells * 9 << 14);
        moveY = sprite.posY + (dy * cells * 9 << 14);
        // Zero cells leave nothing to do, and stepMove reports arrival at once.
        moving = cells > 0;
        if (facing == 0) {
            // With facing 0, a vertical move leaves an actor's [11] as it was; the player turns UP
            // or DOWN.
            if (this == GameCanvas.player) {
                playerFacing = dx > 0 ? RIGHT : dx < 0 ? LEFT : dy > 0 ? DOWN : UP;
            } else if (dx != 0 && data.length > 11) {
                data[11] = dx;
            }
        }
    }

    /** One step of the scripted move of o; true once o has arrived. */
    static boolean stepMove(Sprite2 o) {
        // Without a pending move, the object has already arrived.
        if (!o.moving) {
            return true;
        }
        boolean marks = o != GameCanvas.player;
        if (marks) {
            GameCanvas.setObjectState(o, 1, true);
        }
        int step = step();
        int dx = o.moveX - o.sprite.posX;
        int dy = o.moveY - o.sprite.posY;
        // Each axis moves at most one step and lands exactly on the target once it is within a
        // step, so the move never overshoots. A diagonal moves a full step on both axes.
        o.sprite.posX += dx > step ? step : dx < -step ? -step : dx;
        o.sprite.posY += dy > step ? step : dy < -step ? -step : dy;
        locate(o);
        if (marks) {
            GameCanvas.setObjectState(o, 0, true);
        }
        // Arrival needs both coordinates to match the target exactly.
        o.moving = o.sprite.posX != o.moveX || o.sprite.posY != o.moveY;
        return !o.moving;
    }

    /**
     * Entities of the current room, once per frame. An exit (type 21) that the player steps into
     * in free mode takes the player to the room it leads to, onto its entry cell. The level is not
     * built again: every room keeps its objects as the player left them, and the party its health
     * and items; loader script 1 loads what the new room needs.
     */
    void tick() {
        // Only exits act, and only in free mode (gameMode 0) while the player's cell lies inside
        // the exit.
        if (type != 21 || GameCanvas.gameMode != 0 || GameCanvas.player == null || !isInFootprint(GameCanvas.player, this)) {
            return;
        }
        // The room changes now, so the entity loop of this frame stops.
        GameCanvas.currentMap = data[0];
        GameCanvas.currentRoom = data[1];
        // The entry position comes from the exit's [4]/[5], in pixels.
        GameCanvas.player.sprite.setPosition(data[4], data[5]);
        locate(GameCanvas.player);
        // Script 1 loads the tile map and flag map of the room, as script 7 does.
        GameCanvas.scripts[1][0][1] = (byte) GameCanvas.currentRoom;
        GameCanvas.scripts[1][0][2] = (byte) GameCanvas.currentMap;
        // The value is map * 9 + room, kept to its low 8 bits by the cast: map 2, room 3 gives 21.
        GameCanvas.scripts[1][1][1] = (byte) (GameCanvas.currentMap * 9 + GameCanvas.currentRoom);
        Renderer.playScript(1, true);
    }

    /** Draws the object's sprite at its map position on the screen. */
    void draw(Graphics g, boolean onMap) {
        if (onMap) {
            // Camera position to pixels. The translation is undone after painting, so g is left as
            // it was found.
            int cx = GameCanvas.cameraX >> 14;
            int cy = GameCanvas.cameraY >> 14;
            g.translate(-cx, -cy);
            sprite.paint(g);
            g.translate(cx, cy);
        } else {
            sprite.paint(g);
        }
    }

    /**
     * Gives o its sheet and first sequence once the level's sheets are loaded: people (party and
     * actors) from PEOPLE_SHEET, blocks, containers and decals things from THINGS_SHEET; entities
     * and areas stay unseen.
     */
    static void attach(Sprite2 o) {
        // A sprite that already has a sheet keeps it, so attach takes effect once.
        if (o == null || o.sprite.sheet != null) {
            return;
        }
        switch (o.type) {
            case 0:
            case 3:
                o.sprite.setSheet(GameCanvas.sprites[PEOPLE_SHEET]);
                o.sprite.setSequence(o.data[0]);
                break;
            case 15:
            case 11:
                o.sprite.setSheet(GameCanvas.sprites[THINGS_SHEET]);
                o.sprite.setSequence(o.data[0]);
                break;
            case 16:
                o.sprite.setSheet(GameCanvas.sprites[THINGS_SHEET]);
                // [20] equal to 1 (closed) shows the closed sequence [2]; any other value shows
                // the open sequence [4].
                o.sprite.setSequence(o.data[20] == 1 ? o.data[2] : o.data[4]);
                break;
            default:
                break;
        }
    }

    // ----------------------------------------------------------------------------------------
    // Footprints

    /** Whether actor o blocks the occupancy grid (Renderer.markBlocked); actors always do. */
    static boolean isBlocking(Sprite2 o) {
        return true;
    }

    /** True when the cell of p lies in the footprint of o. */
    static boolean isInFootprint(Sprite2 p, Sprite2 o) {
        if (p == null || o == null) {
            return false;
        }
        int[] box = footprint(o);
        // p's cell comes from its position: the centre for party members and actors, the top left
        // corner for the others.
        int cx = GameCanvas.cellIndex(p.sprite.posX >> 14);
        int cy = GameCanvas.cellIndex(p.sprite.posY >> 14);
        return cx >= box[0] && cx <= box[2] && cy >= box[1] && cy <= box[3];
    }

    /** True when the player is not inside the footprint of entity o. */
    static boolean isClear(Sprite2 o) {
        return !isInFootprint(GameCanvas.player, o);
    }

    /** A map object (type 9) with a cell footprint in the map-object table. */
    static boolean hasExtraBounds(Sprite2 o) {
        return o != null && o.type == 9
                && GameCanvas.getMapCell(at(o.data, 0), 6) > 0 && GameCanvas.getMapCell(at(o.data, 0), 7) > 0;
    }

    /** Pixel bounds {left, top, right, bottom} of the footprint of o into GameCanvas.boundsBuf. */
    static void computeBounds(Sprite2 o) {
        int[] box = footprint(o);
        int[] b = GameCanvas.boundsBuf;
        // Right and bottom are the offsets of the next cell, so those bounds are exclusive: cells
        // 2..4 give cellOffset(2) to cellOffset(5).
        b[0] = GameCanvas.cellOffset(box[0]);
        b[1] = GameCanvas.cellOffset(box[1]);
        b[2] = GameCanvas.cellOffset(box[2] + 1);
        b[3] = GameCanvas.cellOffset(box[3] + 1);
    }

    /**
     * One array serves every call, so read the result of footprint before calling it again.
     */
    private static final int[] box = new int[4];

    /**
     * First and last cell {x0, y0, x1, y1} covered by o, by the geometry that Renderer.markOccupied
     * and the selection scan use. A zero size still covers one cell. Returns a shared array.
     */
    private static int[] footprint(Sprite2 o) {
        int px = o.sprite.posX >> 14;
        int py = o.sprite.posY >> 14;
        int x0 = GameCanvas.cellIndex(px);
        int y0 = GameCanvas.cellIndex(py);
        int w;
        int h;
        int[] d = o.data;
        switch (o.type) {
            case 9:
                // Map objects take their first cell 4 pixels in from their position.
                x0 = GameCanvas.cellIndex(px + 4);
                y0 = GameCanvas.cellIndex(py + 4);
                w = GameCanvas.getMapCell(at(d, 0), 6);
                h = GameCanvas.getMapCell(at(d, 0), 7);
                break;
            case 10:
                // x comes from the sprite's render buffer, while y stays from the position.
                x0 = GameCanvas.cellIndex(o.sprite.renderBuffer()[0]);
                w = at(d, 2);
                h = at(d, 3);
                break;
            case 14:
                x0 = GameCanvas.cellIndex(at(d, 9));
                y0 = GameCanvas.cellIndex(at(d, 10));
                w = GameCanvas.cellIndex(at(d, 11) + 8);
                h = GameCanvas.cellIndex(at(d, 12) + 8);
                break;
            case 16:
                w = GameCanvas.cellIndex(at(d, 5));
                h = GameCanvas.cellIndex(at(d, 6));
                break;
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
                // Entities keep their size in pixels, rounded up to whole cells.
                w = GameCanvas.cellIndex(at(d, 2) + 8);
                h = GameCanvas.cellIndex(at(d, 3) + 8);
                break;
            default:
                w = at(d, 2);
                h = at(d, 3);
                break;
        }
        box[0] = x0;
        box[1] = y0;
        // A size of 0 or less still covers one cell; x0 5 with w 3 covers cells 5..7.
        box[2] = x0 + (w > 0 ? w : 1) - 1;
        box[3] = y0 + (h > 0 ? h : 1) - 1;
        return box;
    }

    /** d[i], or 0 past the end. */
    private static int at(int[] d, int i) {
        // Short value arrays read as 0 past their end, so a missing size counts as zero and covers
        // one cell.
        return i < d.length ? d[i] : 0;
    }

    /** packedPos from the position. */
    private static void locate(Sprite2 o) {
        // x fills the low 8 bits: x 20, y 3 give 3 * 256 + 20 = 788. An x of 256 or more carries
        // into the y part.
        o.packedPos = ((o.sprite.posY >> 14) << 8) + (o.sprite.posX >> 14);
    }
}
