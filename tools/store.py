"""Writers for the game's resource stores (see RecordStore.java and SpriteSheet.java)."""
import struct, zlib

def png(w, h, rects):
    """A palette PNG of w x h, transparent, with rects (x, y, w, h, 0xRRGGBB) painted in order."""
    pal, rows = [0], [bytearray(w) for _ in range(h)]
    for x, y, rw, rh, c in rects:
        if c not in pal[1:]:
            pal.append(c)
        i = pal.index(c, 1)
        for r in range(max(0, y), min(h, y + rh)):
            x0, x1 = max(0, x), min(w, x + rw)
            rows[r][x0:x1] = bytes([i]) * (x1 - x0)
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
            + chunk(b'PLTE', b''.join(struct.pack('>I', c)[1:] for c in pal)) + chunk(b'tRNS', b'\0')
            + chunk(b'IDAT', zlib.compress(b''.join(b'\0' + r for r in rows), 9)) + chunk(b'IEND', b''))

def dark(c):
    return (c >> 1) & 0x7F7F7F

def box(x, y, w, h, c):
    """A rectangle of colour c with a darker 1-pixel outline."""
    return [(x, y, w, h, dark(c)), (x + 1, y + 1, w - 2, h - 2, c)] if w > 2 and h > 2 else [(x, y, w, h, c)]

def image(data):
    """Image record: little-endian short length, then the PNG bytes (SpriteFrame.loadData)."""
    return struct.pack('<H', len(data)) + data

def container(records):
    """Store file: big-endian int32 count, the big-endian int32 lengths, the records."""
    return (struct.pack('>I', len(records)) + b''.join(struct.pack('>I', len(r)) for r in records)
            + b''.join(records))

def varint(v):
    return struct.pack('b', v) if -127 <= v <= 127 else b'\x80' + struct.pack('<h', v)

# moduleX as shorts (2), frameCount and stepFrame shorts (8), animationCount short (0x10),
# animation offsets (0x20), partTransform and stepTransform (0x40), frame sizes (0x80) with short
# widths (0x400)
FLAGS = 0x4FA

def sheet(modules, frames, anims):
    """Header page. modules: (x, y, w, h) in the image; frames: lists of (module, dx, dy, transform);
    anims: lists of (frame, duration, dx, dy, transform)."""
    b = struct.pack('<I', FLAGS) + varint(len(modules))
    b += b''.join(varint(m[1]) for m in modules) + b''.join(struct.pack('<h', m[0]) for m in modules)
    b += b''.join(varint(m[2]) for m in modules) + b''.join(varint(m[3]) for m in modules)
    boxes = []
    for f in frames:
        x0 = min([e[1] for e in f] or [0]); y0 = min([e[2] for e in f] or [0])
        x1 = max([e[1] + modules[e[0]][2] for e in f] or [0]); y1 = max([e[2] + modules[e[0]][3] for e in f] or [0])
        boxes.append((x0, y0, x1 - x0, y1 - y0))
    b += struct.pack('<h', len(frames)) + b''.join(struct.pack('<h', r[2]) for r in boxes)
    b += b''.join(varint(r[3]) for r in boxes)
    b += b''.join(struct.pack('b', r[0]) for r in boxes) + b''.join(struct.pack('b', r[1]) for r in boxes)
    b += b''.join(struct.pack('<h', len(f)) for f in frames)
    e = [x for f in frames for x in f]
    b += bytes(x[3] for x in e) + b''.join(struct.pack('<h', x[0]) for x in e)
    b += b''.join(varint(x[1]) for x in e) + b''.join(varint(x[2]) for x in e)
    b += struct.pack('<h', len(anims)) + bytes(len(a) for a in anims)
    e = [x for a in anims for x in a]
    b += b''.join(struct.pack('<h', x[0]) for x in e) + bytes(x[1] for x in e)
    b += b''.join(struct.pack('b', x[2]) for x in e) + b''.join(struct.pack('b', x[3]) for x in e)
    return b + bytes(x[4] for x in e) + b'\0'  # lastMap 0: no moduleMaps rows

def kit(frames, anims=([(0, 4, 0, 0, 0)],)):
    """Sheet of rectangles: frames are lists of (w, h, colour, dx, dy), one module each (equal
    ones shared), packed in rows of 256 pixels. Returns (header page, image page)."""
    modules, rects, index, x, y, row = [], [], {}, 0, 0, 0
    out = []
    for f in frames:
        fr = []
        for w, h, c, dx, dy in f:
            if (w, h, c) not in index:
                if x + w > 256:
                    x, y, row = 0, y + row, 0
                index[w, h, c] = len(modules)
                modules.append((x, y, w, h))
                rects += box(x, y, w, h, c)
                x, row = x + w, max(row, h)
            fr.append((index[w, h, c], dx, dy, 0))
        out.append(fr)
    return sheet(modules, out, anims), image(png(max(m[0] + m[2] for m in modules), y + row, rects))
