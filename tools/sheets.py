"""Writes Sprite3 sheets (the layout read by Sprite3.loadFrames) and palette data (loadData)."""
import struct


def palette(colours):
    """Palette record / loadData payload: u8 count, then r, g, b per colour (0xRRGGBB ints)."""
    out = bytearray([len(colours)])
    for c in colours:
        out += bytes([(c >> 16) & 255, (c >> 8) & 255, c & 255])
    return bytes(out)


def sheet(modules, frames, animations=(), palettes=((0xFFFFFF,),), widths=(), offsets=(),
          heights=(), params=(), table=(), rects=()):
    """modules: [(w, h)]; frames: [[(module, dx, dy, flags)]] (flags bit 0 flips x, bit 1 y);
    animations: [[(frame, duration, dx, dy, flags)]] (duration 0 stops); palettes: [[0xRRGGBB]]
    ([] = loaded later by loadData); widths: font spacing ([0] = gap between glyphs, [g] = extra
    advance of glyph g); offsets/heights: font offsets[0] and height[0]; rects: per frame a list of
    (x, y, w, h) read by readRecord(frame, i); params/table: s16 lists (getVarValue)."""
    le = lambda fmt, *v: struct.pack('<' + fmt, *v)
    out = bytearray(le('H', len(modules)))
    for w, h in modules:
        out += bytes([w, h])
    parts = [p for f in frames for p in f]
    out += le('H', len(parts))
    for m, dx, dy, fl in parts:
        out += le('BBhh', m & 255, (fl & 0x3F) | ((m >> 8) & 3) << 6, dx, dy)
    out += le('H', len(frames))
    first = 0
    for i, f in enumerate(frames):
        rs = rects[i] if i < len(rects) else ()
        out += le('BHB', len(f), first, len(rs))
        for r in rs:
            out += bytes(r)
        first += len(f)
    aframes = [a for anim in animations for a in anim]
    out += le('H', len(aframes))
    for fr, dur, dx, dy, fl in aframes:
        out += le('HBhhB', fr, dur, dx, dy, fl)
    out += le('H', len(animations))
    first = 0
    for anim in animations:
        out += le('BH', len(anim), first)
        first += len(anim)
    out += bytes([len(palettes)])
    for p in palettes:
        out += palette(p)
    out += le('H', len(widths)) + bytes(w & 255 for w in widths)
    out += bytes([len(offsets)]) + bytes(o & 255 for o in offsets)
    out += bytes([len(heights)]) + bytes(heights)
    out += bytes([len(params)]) + b''.join(le('h', v) for v in params)
    out += le('H', len(table)) + b''.join(le('h', v) for v in table)
    return bytes(out)


def font(w=5, h=7, gap=1, space=3, palettes=((0xFFFFFF,), (0xFFFF00,), (0x00FF00,), (0xFF4040,))):
    """Placeholder font: glyph (frame) c for chars 33..127 is a w x h box; space is empty and
    advances space + gap; other glyphs advance w + gap."""
    frames = [[] for _ in range(128)]
    for c in range(33, 128):
        frames[c] = [(0, 0, 0, 0)]
    widths = [gap] + [0] * 127
    widths[32] = space
    for c in range(33, 128):
        widths[c] = gap
    return sheet([(w, h)], frames, palettes=palettes, widths=widths, offsets=[0], heights=[h])
