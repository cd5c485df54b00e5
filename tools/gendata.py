"""Writes the game's data files to src/main/resources (run from the project root).

A packed file /m<N> is: u16 segment count, u32 length per segment, then the segments, big-endian
(GameCanvas.loadResource/readSegment). A text table segment is: u16 entry count, u16 start
offset per entry and one past the last, then the text, one byte a character
(GameCanvas.loadTextTable). Sheets are written by sheets.py. The art is placeholder boxes."""
import os
import struct
import sys

sys.path.insert(0, os.path.dirname(__file__))
from sheets import font, sheet

OUT = os.path.join('src', 'main', 'resources')


def packed(segments):
    out = struct.pack('>H', len(segments))
    for s in segments:
        out += struct.pack('>I', len(s))
    return out + b''.join(segments)


def text_table(entries):
    """entries: a list of strings, or a dict of index -> string (missing indices are empty)."""
    if isinstance(entries, dict):
        entries = [entries.get(i, '') for i in range(max(entries) + 1)]
    body = b''
    offsets = []
    for e in entries:
        offsets.append(len(body))
        body += e.encode('ascii')
    offsets.append(len(body))
    return struct.pack('>H', len(entries)) + b''.join(struct.pack('>H', o) for o in offsets) + body


MENU = {
    3: 'NEW GAME', 4: 'PLAY', 5: 'OPTIONS', 6: 'HELP', 7: 'ABOUT', 8: 'EXIT', 12: 'RESUME',
    13: 'QUIT TO TITLE', 14: 'RESTART LEVEL', 25: 'YES', 26: 'NO', 28: 'OK',
    30: 'MUSIC ON', 31: 'MUSIC OFF', 36: 'HINTS ON', 37: 'HINTS OFF',
    40: 'QUIT THE GAME?', 41: 'OVERWRITE THE SAVED GAME?', 42: 'ENABLE SOUND?', 43: 'DIFFICULTY',
    44: 'PAUSED', 45: 'QUIT TO THE TITLE?', 46: 'CONTINUE?', 47: 'NOTICE', 48: 'START WHERE?',
    49: 'CONTROLS', 50: 'EASY', 51: 'NORMAL', 52: 'HARD', 53: 'EXPERT', 54: 'BUY?', 55: 'EXCHANGE?',
    56: 'CONFIRM?', 57: 'CONFIRM?', 58: 'RETRY?',
    74: 'VIBRATION ON', 75: 'VIBRATION OFF', 76: 'AUTO AIM ON', 77: 'AUTO AIM OFF',
    98: 'FIRST ROOM', 99: 'SECOND ROOM', 110: 'MORE GAMES',
    113: 'KEYPAD', 114: 'JOYSTICK', 115: 'ONE HAND', 116: 'TWO HANDS',
}
PAGES = [
    'HELP\nMOVE WITH THE ARROWS OR 2 4 6 8. FIRE OR 5 ACTS ON WHAT IS IN FRONT OF YOU: '
    'PUSH BLOCKS, OPEN, TALK AND TAKE ITEMS. THE LEFT SOFT KEY PAUSES THE GAME. '
    'IN MENUS THE RIGHT SOFT KEY GOES BACK.',
    'ABOUT\nA PUZZLE ADVENTURE FOR MIDP 2.0 PHONES. ALL ART HERE IS A PLACEHOLDER.',
]
LOADING = ['', '', '', '', '', '', 'LOADING']
HINTS = ['PUSH BLOCKS ONTO THE MARKED TILES.', 'TALK TO EVERYONE YOU MEET.',
         'USE ITEMS FROM THE ITEM SCREEN.', 'THE SHOP SELLS WHAT YOU NEED.',
         'SAVE OFTEN.', '', '', '', '']

# The loading bar sheet: frame 0 sets the text's lift, 1 the bar's back, 2 its end; sequence 0
# is the busy marker at the bottom right, 2 the continue arrow.
BAR = sheet([(120, 6), (4, 8), (6, 6), (6, 6)],
            [[(0, 0, 0, 0)], [(0, -60, -3, 0)], [(1, -2, -4, 0)], [(2, -8, -8, 0)], [(3, -8, -10, 0)]],
            animations=[[(3, 4, 0, 0, 0), (4, 4, 0, 0, 0)], [(3, 0, 0, 0, 0)],
                        [(3, 6, 0, 0, 0), (4, 6, 0, 0, 0)]],
            palettes=[(0x3060C0, 0xFFFFFF, 0xFFC000, 0x80FF80)])
# The title: one frame, a box above the middle of the screen.
TITLE = sheet([(100, 40)], [[(0, -50, -60, 0)]], palettes=[(0x805020,)])


# ---- The world: level 0 of two rooms (map 0, chunks 0 and 1) -----------------------------------
#
# /m9 (Renderer.loadLevel): seg 1 the unit scripts (format S), seg 4 the graph (none), seg 5 the
# item table (28 s16 a row), seg 8 the map-object types (none), seg 9 the units, seg 10 the level
# stream: header 5, map 0, chunk 0, mode 0, direction 0, party member 0, then one record 99 a
# room (the stream ends with them; the rooms' objects are in /m8).
# /m8 seg 0 (map 0): per room a span 200, 3 flag bytes (hud, cell kind, tile palette), then its
# records: u8 op, s16 id, s16 x, s16 y, u8 n, n s16 (little-endian).
# /m17 (map 0): per room a header (u8 width, u8 height) and the tiles, row by row.
# /m23: per room an unused segment and the flag map (1 a wall), row by row.
# /m5: the sheets of the level (script 7): tile set, people, things, item action, dialog frame,
# HUD. The object layouts are documented in Sprite2.

def le(fmt, *v):
    return struct.pack('<' + fmt, *v)


def record(op, ident, x, y, args):
    return bytes([op]) + le('hhhB', ident, x, y, len(args)) + le('%dh' % len(args), *args)


def party(ident, cx, cy):
    # sequence, class, size 1 x 1 cell, character 0, -, -, health 200; placed at a cell's centre
    return record(0, ident, cx * 9 + 4, cy * 9 + 4, [0, 0, 1, 1, 0, 0, 0, 200])


def block(ident, cx, cy):
    return record(11, ident, cx * 9, cy * 9, [0, 0, 1, 1, 0, 0, 0, 0, 0, 0])


def walker(ident, cx, cy, text):
    a = [0] * 29
    a[0], a[2], a[3], a[4] = 1, 1, 1, 1
    a[10], a[11] = 1, 1          # walks, to the right first
    a[13], a[14] = 10, text      # talks: text table 10
    a[16] = a[17] = a[19] = a[25] = -1
    return record(3, ident, cx * 9 + 4, cy * 9 + 4, a)


def thing(ident, cx, cy, seqs, talk=-1, script=-1, open_text=-1, empty_text=-1, closed=0, shop=0,
          gives=(), needs=()):
    a = [0] * 41
    a[2], a[3], a[4] = seqs
    a[5] = a[6] = 9              # one cell
    a[7] = 1                     # stays solid
    a[13], a[14], a[16], a[17] = 10, talk, script, open_text
    a[19] = -1
    a[20], a[22], a[25] = closed, shop, empty_text
    a[29:35] = (list(gives) + [-1] * 6)[:6]
    a[35:41] = (list(needs) + [-1] * 6)[:6]
    return record(16, ident, cx * 9, cy * 9, a)


def exit_to(ident, cx, cy, room, ex, ey):
    return record(21, ident, cx * 9, cy * 9, [0, room, 9, 9, ex * 9 + 4, ey * 9 + 4])


def room(w, h, doors):
    """Tiles (0 floor, 1 wall, 2 door) and flags (1 wall) of a walled room, row by row."""
    tiles = bytearray()
    for y in range(h):
        for x in range(w):
            wall = x in (0, w - 1) or y in (0, h - 1)
            tiles.append(2 if (x, y) in doors else 1 if wall else 0)
    return bytes([w, h]), bytes(tiles), bytes(1 if t == 1 else 0 for t in tiles)


# Units (/m9 seg 9; Renderer.parseUnitTable): 16 columns; 0 kind (7 heals, 10 turns into unit
# column 11, 12 plays its action), 5 name (text table 13) and group, 10 value (health healed,
# price), 13 how many one slot holds.
UNITS = [  # name key, kind, value, product, cap
    (100, 7, 50, -1, 9),   # 0 potion
    (101, 1, 10, -1, 1),   # 1 key
    (102, 12, 20, -1, 1),  # 2 charm
    (103, 10, 5, 0, 9),    # 3 pouch: becomes a potion
]
ITEM_NAMES = ['POTION', 'KEY', 'CHARM', 'POUCH']
MESSAGES = ['HELLO! POTIONS ARE SOLD ON THE LEFT.', 'THE CHEST OPENS.', 'A TRAP!', 'IT IS EMPTY.', 'GAME OVER',
            # 5 to 8: the guide's script (SCRIPTS, script 1)
            'WELCOME, TRAVELLER! I KEEP THE ROAD TO THE EAST. THE WALLS HERE ARE OLD AND THE '
            'BLOCKS MOVE WHEN YOU PUSH THEM. THE CHEST BELOW YOU IS LOCKED UNTIL YOU OPEN IT.',
            'WILL YOU WALK WITH ME?', 'THANK YOU! WATCH ME GO.', 'MAYBE LATER, THEN.',
            # 9: the room's start script (SCRIPTS, script 2)
            'I SHOULD LOOK AROUND.',
            # 10 and 11: script 3 (the right soft key), by the lamp's sequence
            'THE LAMP BY THE ROAD EAST IS LIT.', 'THE LAMP BY THE ROAD EAST IS OUT.']
# Text table 9: the dialog panel's speaker names, by theme (GameCanvas.characterInfo[theme][1]).
NAMES = {0: 'YOU', 8: 'GUIDE'}
# Text table 0: entry 26 is the banner's text (Renderer.startTransition, menu 8's first row).
BANNER_TEXT = {26: 'THE ROAD EAST IS OPEN'}


def units():
    out = b''
    for i, (name, kind, value, product, cap) in enumerate(UNITS):
        c = [0] * 16
        c[0], c[5], c[10], c[11], c[12], c[13] = kind, i, value, product, -1, cap
        out += bytes([14]) + le('hB', name, 16) + le('16h', *c)
    return out


def item_rows():
    """The item table (seg 5): a row per unit, column 18 the unit, 12 no next row."""
    out = b''
    for i in range(len(UNITS)):
        c = [0] * 28
        c[12], c[18] = -1, i
        out += bytes([0]) + le('h', 0) + le('28h', *c)
    return out + bytes([1]) + le('h', 0)


def command(op, *words):
    return bytes([op, len(words)]) + le('%dh' % len(words), *words)


def script(ident, commands, trigger=-1):
    """A format S script entry: 101, id, payload (1 and the trigger slot when it has one; enabled),
    then its commands."""
    payload = bytes([1, trigger, 0, 1]) if trigger >= 0 else bytes([0, 0, 0, 1])
    return bytes([101]) + le('hB', ident, 4) + payload + b''.join(commands)


GUIDE = 1  # its place in actors of room 0: findObject type 5, map -1 (this one), chunk 0, index 1
LAMP = 0   # its place in decals of room 0: findObject type 2, map -1, chunk 0, index 0
# Script 0 (seg 1): command 156 lowers the player's health (word 1, scaled by difficulty).
# Script 1, the guide's (used from the game): 155 the view pans to the guide in 800 ms; 151 its
# dialog (table 10, entry 5, speaker -2: the selected object, the guide); 150 it walks 3 cells
# left (3 << 3 | 4, facing the way) and the script waits; 157 the message box with a choice
# (entry 6, word 3: the YES/NO row); 125 if the player's answer (data[5]) is 0, YES: a dialog and
# 154 the timeline group 0, which walks the guide there and back and pans the view, and 163
# the notice (menu 8) whose first row shows the banner (Renderer.startTransition); 145 else
# another dialog; 146 the end. Script 2 runs when the room is shown (trigger slot 0): 128 clears
# the answer; 151 a dialog of the player's (entry 9, speaker 0: the player). Script 3 runs when
# the player asks for event 24 (trigger slot 24: the right soft key in free play,
# Renderer.updateFrame): 124 if the lamp's data[0] (its sequence, 4 lit) is 4: one dialog
# (speaker 0: the player); 145 else another; 146 the end.
SCRIPTS = (script(0, [command(156, 0, -2000)])
           + script(1, [command(155, 5, 0, -1, 0, GUIDE, 800, 0, 0, 0),
                        command(151, 10, 5, -2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0),
                        command(150, 5, 0, -1, 0, GUIDE, 3 << 3 | 4, 1, 0, 0, 1),
                        command(157, 10, 6, 0, 1, 0),
                        command(125, 5, 0, 0, 0),
                        command(151, 10, 7, -2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0),
                        command(154, 0),
                        command(163, 8, 0, 0),
                        command(145),
                        command(151, 10, 8, -2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0),
                        command(146)])
           + script(2, [command(128, 5, 0),
                        command(151, 10, 9, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)], trigger=0)
           + script(3, [command(124, 0, 0, 4, 0, 0, -1, 0, LAMP),
                        command(151, 10, 10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0),
                        command(145),
                        command(151, 10, 11, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0),
                        command(146)], trigger=24))

# /m26 seg 0, the timelines (Renderer.loadScripts): u8 group count, per group s16 id and u8 track
# count; then per track u8 type (1: moves the view, 2: moves the object of s16 id), u8 flags (1:
# moves between the steps), s16 step count, per step s16 time (in 90 ms), u8 op count and the ops
# (21: s16 x, y in pixels; 11: s16 x, y, in a type 1 track the view's top left in pixels, which
# the view moves to by that step). Group 0 walks the guide (id 9) from (11, 10) to (4, 10) in
# 1.8 s and back, and its view track pans the view to the room's left edge by 1.8 s and holds it
# there until 3.96 s, when the view follows the guide again.
TIMELINES = (bytes([1]) + le('hB', 0, 2)
             + bytes([2, 1]) + le('hh', 9, 3)
             + le('hB', 0, 1) + bytes([21]) + le('hh', 11 * 9 + 4, 10 * 9 + 4)
             + le('hB', 20, 1) + bytes([21]) + le('hh', 4 * 9 + 4, 10 * 9 + 4)
             + le('hB', 40, 1) + bytes([21]) + le('hh', 11 * 9 + 4, 10 * 9 + 4)
             + bytes([1, 1]) + le('h', 3)
             + le('hB', 0, 1) + bytes([11]) + le('hh', 11 * 9 + 4 - 64, 0)
             + le('hB', 20, 1) + bytes([11]) + le('hh', 0, 0)
             + le('hB', 44, 1) + bytes([11]) + le('hh', 0, 0))


def lamp(ident, cx, cy, seq):
    # a thing of decals (op 15): its sequence, -, -, -, 0 (not listed for the timelines)
    return record(15, ident, cx * 9, cy * 9, [seq, 0, 0, 0, 0])


def guide(ident, cx, cy):
    # an actor run by the scripts (mode 3): character 8, no talk text, script 1 when used
    a = [0] * 29
    a[0], a[2], a[3], a[4] = 1, 1, 1, 8
    a[10], a[11] = 3, 1
    a[13], a[14], a[16] = 10, -1, 1
    a[17] = a[19] = a[25] = -1
    return record(3, ident, cx * 9 + 4, cy * 9 + 4, a)

ROOM0 = room(20, 18, {(19, 8)})
ROOM1 = room(16, 18, {(0, 8)})

CHUNKS = (
    bytes([200, 3, 0, 0, 0])
    + party(1, 3, 3)
    + block(2, 6, 3)
    + thing(3, 3, 6, (1, 2, 3), open_text=1, empty_text=3, closed=1, gives=[0])
    + thing(4, 1, 3, (4, 4, 4), shop=1, gives=[0])
    + thing(5, 5, 1, (5, 5, 5), talk=2, script=0)
    + walker(6, 8, 12, 0)
    + exit_to(7, 19, 8, 1, 1, 8)
    + guide(9, 14, 10)
    + thing(10, 1, 9, (4, 4, 4), shop=2, gives=[0])  # the exchange (menu 15): a potion for its price
    + lamp(11, 18, 6, 4)
    + bytes([200, 3, 0, 0, 0])
    + party(1, 1, 8)
    + thing(3, 5, 5, (1, 2, 3), open_text=1, empty_text=3, closed=1, gives=[3])
    + thing(8, 8, 5, (1, 2, 3), open_text=1, empty_text=3, closed=1, gives=[2])
    + exit_to(7, 0, 8, 0, 18, 8)
)

LEVEL = bytes([5, 0, 0, 0, 0, 0]) + bytes([99, 0, 0, 0]) + le('h', -1) + bytes([99, 0, 0, 1]) + le('h', -1)

TILES = sheet([(9, 9)] * 3, [[(m, 0, 0, 0)] for m in range(3)], palettes=[(0x303848, 0x8A6A3A, 0x3A7A3A)])
PEOPLE = sheet([(7, 7), (7, 7)], [[(0, -3, -3, 0)], [(1, -3, -3, 0)]],
               animations=[[(0, 0, 0, 0, 0)], [(1, 0, 0, 0, 0)]], palettes=[(0x4080FF, 0x40C040)])
THINGS = sheet([(9, 9)] * 5 + [(9, 4)],
               [[(0, 0, 0, 0)], [(1, 0, 0, 0)], [(2, 0, 0, 0)], [(3, 0, 0, 0)], [(4, 0, 0, 0)],
                [(2, 0, 0, 0), (5, 0, -3, 0)]],
               animations=[[(0, 0, 0, 0, 0)], [(1, 0, 0, 0, 0)], [(5, 2, 0, 0, 0), (2, 2, 0, 0, 0)],
                           [(2, 0, 0, 0, 0)], [(3, 0, 0, 0, 0)], [(4, 0, 0, 0, 0)]],
               palettes=[(0x9A6A2A, 0xC08020, 0x604010, 0xE0E040, 0xD04040, 0xC08020)])
# The item action (Renderer.startAction): frames 12, 13, 14 and 19 to 22 hold the points its
# marker moves between and where the item's name shows (readRecord).
ACTION = sheet([(8, 8)], [[(0, -4, -4, 0)], [(0, -4, -4, 0)]] + [[] for _ in range(21)],
               animations=[[(0, 2, 0, 0, 0), (1, 2, 0, 0, 0)], [(1, 2, 0, 0, 0)], [(1, 2, 0, 0, 0)],
                           [(0, 2, 0, 0, 0), (1, 2, 0, 0, 0)], [(0, 0, 0, 0, 0)]],
               palettes=[(0xFFFFFF,)],
               rects=[[(40, 0, 40, 10)] * 3 if f in (12, 13, 14, 19, 20, 21, 22) else [] for f in range(23)])
DIALOG = sheet([(120, 1)], [[], [], [(0, 0, -1, 0)]], palettes=[(0x6070A0,)], params=[0, 0, 0], table=[0])
# The banner (Renderer.paintTransition): frame 4 its left cap, 5 the middle, 6 the right cap.
BANNER = sheet([(6, 14), (8, 14)], [[], [], [], [], [(0, 0, -7, 0)], [(1, 0, -7, 0)], [(0, 0, -7, 1)]],
               palettes=[(0xC0A040,)])
HUD = sheet([(5, 3), (3, 3)], [[(0, -2, 1, 0)], [(1, -1, -1, 0)]],
            animations=[[(0, 4, 0, 0, 0), (0, 4, 0, -1, 0)], [(0, 4, 0, 0, 0), (0, 4, 0, -1, 0)],
                        [(1, 4, 0, 0, 0), (1, 4, 0, 1, 0)], [(1, 4, 0, 0, 0), (1, 4, 0, 1, 0)],
                        [(0, 0, 0, 0, 0)], [(0, 0, 0, 0, 0)], [(0, 0, 0, 0, 0)]],
            palettes=[(0xFFFF00, 0xFFFFFF)])


def world_files():
    return {
        5: [TILES, PEOPLE, THINGS, ACTION, DIALOG, HUD, BANNER],
        8: [CHUNKS],
        9: [b'', SCRIPTS, b'', b'', b'', item_rows(), b'', b'', b'', units(), LEVEL],
        26: [TIMELINES],
        17: [ROOM0[0], ROOM0[1], ROOM1[0], ROOM1[1]],
        23: [b'', ROOM0[2], b'', ROOM1[2]],
    }


def main():
    os.makedirs(OUT, exist_ok=True)
    files = {
        0: [text_table(MENU), text_table(PAGES), text_table(LOADING), text_table(HINTS),
            text_table(MESSAGES), text_table(ITEM_NAMES), text_table(NAMES),
            text_table(BANNER_TEXT)],
        2: [font()],
        3: [TITLE, BAR],
        4: [bytes(800 * (i + 1)) for i in range(6)],
    }
    files.update(world_files())
    for n, segs in files.items():
        with open(os.path.join(OUT, 'm%d' % n), 'wb') as f:
            f.write(packed(segs))


if __name__ == '__main__':
    main()
