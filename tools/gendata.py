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


def main():
    os.makedirs(OUT, exist_ok=True)
    files = {
        0: [text_table(MENU), text_table(PAGES), text_table(LOADING), text_table(HINTS)],
        2: [font()],
        3: [TITLE, BAR],
        4: [bytes(800 * (i + 1)) for i in range(6)],
    }
    for n, segs in files.items():
        with open(os.path.join(OUT, 'm%d' % n), 'wb') as f:
            f.write(packed(segs))


if __name__ == '__main__':
    main()
