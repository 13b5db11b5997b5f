#!/usr/bin/env python3
"""Writes the game's blank placeholder art into src/main/resources/res/<id>.

The art is missing: every sprite, image and sound is a blank stand-in with the
frame counts and bounds that the code indexes. Add new ids to the tables below
and run: python3 tools/placeholders.py"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(__file__), "..", "src", "main", "resources", "res")
BLANK_PNG = 196608  # the one blank PNG that image entries name

# sprite id: (frames, width, height); any other listed id is one 16x16 frame
SPRITES = {131100: (5, 16, 6), 131263: (1, 8, 6), 131267: (1, 8, 6), 131273: (1, 8, 6), 131275: (1, 8, 6),
           131165: (1, 64, 16), 131166: (1, 64, 16), 131176: (1, 64, 16), 131177: (1, 64, 16),
           131181: (1, 64, 16), 131264: (4, 24, 24)}
SPRITE_IDS = [131084, 131086, 131087, 131092, 131097, 131098, 131100, 131102, 131103, 131106, 131108,
              131111, 131113, 131118, 131119, 131128, 131130, 131131, 131134, 131135, 131138, 131139,
              131141, 131147, 131148] + list(range(131240, 131249))
ASSET_BASE = 131372  # frameSets[i] is sprite ASSET_BASE + i, listed in the table 458854
ASSETS = {13: (5, 16, 16), 14: (5, 16, 16), 15: (5, 16, 16), 20: (2, 16, 16), 35: (32, 16, 16), 58: (6, 16, 16), 61: (8, 8, 8), 62: (8, 8, 8), 69: (10, 16, 16), 72: (6, 16, 16), 75: (3, 16, 16),
          76: (7, 16, 16), 9: (10, 8, 10), 23: (1, 16, 16), 37: (32, 10, 10), 80: (10, 8, 10), 126: (8, 16, 16), 89: (4, 16, 8), 116: (10, 40, 40), 117: (10, 40, 40), 118: (10, 40, 40),
          119: (10, 40, 40), 120: (10, 40, 40), 143: (4, 60, 30),
          137: (1, 36, 36)}  # frameSets index: (frames, width, height[, x, y shift]); 137 the board's cursor around a cell
# the board's arrows 95-98 (up, right, down, left) sit on the path before the neighbour they point at
ASSETS.update({95 + d: (1, 8, 8, dx, dy) for d, (dx, dy) in enumerate(((0, 24), (-24, 0), (0, -24), (24, 0)))})
IMAGES = {65541: (96, 32), 131073: (8, 12), 131074: (8, 12), 131075: (32, 32), 131076: (32, 32), 131077: (32, 32), BLANK_PNG: (32, 32)}
# "more games" pages: (text, icon, subtext, sub-icon) ids; -1 is none
LINK_PAGES = [(142, 131075, 145, -1), (143, 131076, 146, -1), (144, 131077, 147, -1)]
IMAGE_ENTRIES = [131117]
SOUNDS = range(131078, 131083)


def sprite(frames, w, h, dx=0, dy=0):
    # AnimatedSprite: compact bounds, byte lengths; each frame one region entry and one box
    x, y = dx - w // 2, dy - h // 2
    out = bytes([0, frames, 1 if frames > 1 else 0, 0]) + struct.pack("bbBB", x, y, w, h) + b"\0"
    out += bytes([255] * frames) + bytes([100] * frames) + b"\0"
    frame = b"\0\0" + bytes([1, 0]) + struct.pack("bbBB", x, y, w, h)
    frame += struct.pack(">h", 1) + bytes([2, 0x40, 0x40, 0x40]) + struct.pack("bbBB", x, y, w - 1, h - 1)
    return out + frame * frames


def png(w, h):
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    edge, clear = b"\x40\x40\x40\xff", b"\0\0\0\0"  # a grey outline, clear inside
    rows = b"".join(b"\0" + b"".join(edge if x in (0, w - 1) or y in (0, h - 1) else clear for x in range(w))
                    for y in range(h))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


def wav():
    samples = b"\x80" * 800  # 0.1 s of silence, 8 kHz 8-bit mono
    fmt = struct.pack("<HHIIHH", 1, 1, 8000, 8000, 1, 8)
    return (b"RIFF" + struct.pack("<I", 36 + len(samples)) + b"WAVEfmt " + struct.pack("<I", 16) + fmt
            + b"data" + struct.pack("<I", len(samples)) + samples)


ADVANCED = {2, 4, 5, 9, 12, 15, 20, 23, 27, 30, 31, 34, 35, 38, 40, 41, 42, 47, 48, 49, 53, 54}
HOME, CELL, GRID = 61, 32, 48


def world_map():
    """Entry 69 of the level pack: five tiers of twelve levels (the last the boss), in a snake of rows five apart.
    Each tier's row holds its main levels; advanced levels hang below the main level before them."""
    t = {}  # id: [x, y, catapult level, flight level, type, tier, up, right, down, left]
    pos = {}
    col, step = 1, 1
    prev_boss = None
    for tier in range(5):
        ids = list(range(tier * 11 + 1, tier * 11 + 11)) + [56 + tier, tier * 11 + 11]  # 56..60 join the tiers
        mains = [i for i in ids if i not in ADVANCED]
        row = tier * 5
        for k, i in enumerate(mains):
            if k:
                col += step
            pos[i] = (col, row)
        chains, last = {}, None
        for i in ids:
            if i in ADVANCED:
                chains.setdefault(last if last else mains[0], []).append(i)
            else:
                last = i
        for main, chain in chains.items():
            c, r = pos[main]
            for depth, i in enumerate(chain, 1):
                pos[i] = (c, r + depth)
        for i in ids:
            kind = 3 if i == ids[-1] else 2 if i in ADVANCED else 1
            t[i] = [0, 0, 2 if kind == 3 else 1 + i % 3, 10 + i % 3, kind, tier, 0, 0, 0, 0]  # bosses have no locked catapult level
        step = -step
    pos[HOME] = (0, 0)
    t[HOME] = [0, 0, 0, 0, 0, 0, 0, 0, 0, 0]
    at = {p: i for i, p in pos.items()}
    for i, (c, r) in pos.items():
        t[i][0], t[i][1] = CELL + GRID // 2 + c * GRID, CELL + GRID // 2 + r * GRID
        for side, (dc, dr) in zip(range(6, 10), ((0, -1), (1, 0), (0, 1), (-1, 0))):
            j = at.get((c + dc, r + dr))
            if j is None:
                continue
            same_row_mains = r % 5 == 0 and dr == 0 and t[j][5] == t[i][5]
            chain = dc == 0 and (t[i][4] == 2 or t[j][4] == 2) and abs(dr) == 1
            boss_link = dc == 0 and abs(dr) == 1 and {t[i][4], t[j][4]} != {2} and (
                (t[i][4] == 3 and dr == 1) or (t[j][4] == 3 and dr == -1))
            if same_row_mains or chain or boss_link or {i, j} == {HOME, 1}:
                t[i][side] = j
    # the bosses link down to the next tier's first level across the advanced rows
    for tier in range(4):
        boss = tier * 11 + 11
        nxt = min(i for i in t if i != HOME and t[i][5] == tier + 1 and t[i][4] != 2 and pos[i][0] == pos[boss][0])
        t[boss][8], t[nxt][6] = nxt, boss
    decorations = [(1 + k % 4, CELL + 8 + (k * 5 % 8) * GRID, CELL + 40 + k * 3 * GRID) for k in range(9)]
    markers = sorted([(t[i][1], i) for i in t] + [(y, 256 + k) for k, (_, _, y) in enumerate(decorations)])
    out = struct.pack(">hhhhh", CELL * 2 + 9 * GRID, CELL * 2 + 25 * GRID, CELL, CELL, 70)
    for i in range(70):
        out += struct.pack(">b", i in t) + (struct.pack(">10h", *t[i]) if i in t else b"")
    out += struct.pack(">h", len(markers)) + b"".join(struct.pack(">h", m) for _, m in markers)
    out += struct.pack(">h", len(decorations)) + b"".join(struct.pack(">hhh", *d) for d in decorations)
    return out


AIR, ROCK = 255, 28


def catapult_level(locked, mode, targets, wind=(0, 0), cols=24, rows=16, tile=16):
    """A catapult level: flags, the grid, the fence (start, bottom), the arm (pivot, rest angle,
    length in quarter tiles, impulse, friction), the wind, the game mode, the cake, the target count."""
    grid = [[AIR] * cols for _ in range(rows)]
    for c in range(14):
        grid[rows - 1][c] = ROCK  # the ground ends at the cliff, beyond it the penguins fly free
    for c in range(4):
        grid[6][c] = ROCK         # the fence's ledge
    for k, (c, r) in enumerate(targets):
        grid[r][c] = 1 + k % 4
    head = struct.pack(">bhhhh", locked, cols, rows, tile, tile)
    head += struct.pack(">14h", 64, 96, 40, 190, 192, 12, 8, 200, wind[0], wind[1], mode, 200, 120, max(1, len(targets) - 1))
    return head + bytes(v for row in grid for v in row)


ICE, UP, DOWN, SPRING = 1, 2, 3, 4


def flight_level(flags, targets, cols=50, rows=16, tile=16):
    """A flight level: flags (1 snow, 2 start in the air), the grid, the start, the ramp's length in cells,
    power levels, the goal, the target for two stars, the base score,
    the physics (0 slide acceleration, 1 drag, 2 glide gravity, 3 top slide speed, 4 gravity, 23 top fall
    speed), the tiles and the targets (x, y, kind)."""
    grid = [[AIR] * cols for _ in range(rows)]
    for c in range(6):
        grid[6][c] = ICE              # the ramp
    for c in range(cols):
        grid[rows - 1][c] = ICE       # the ice field
    for c in range(20, 24):
        grid[rows - 2][c] = UP if c == 20 else DOWN if c == 23 else ICE  # a hump
    for r in range(rows - 6, rows - 1):
        grid[r][cols - 2] = grid[r][cols - 1] = SPRING  # the springy wall at the end
    physics = [6, 3000, 2, 9000, 4] + [0] * 18 + [14000]
    out = struct.pack(">bhhhh", flags, cols, rows, tile, tile)
    out += struct.pack(">hhh", 16, 90, 10) + struct.pack(">hhh", 100, 150, 200)
    out += struct.pack(">hhhh", (cols - 4) * tile, 200, max(1, len(targets) - 1), 50)
    out += struct.pack(">24h", *physics) + bytes(v for row in grid for v in row)
    return out + struct.pack(">h", len(targets)) + b"".join(struct.pack(">hhh", *t) for t in targets)


def level_pack(entries):
    """Resource 65538: a count, the offset of each entry from the start, then the entries."""
    count = max(entries) + 1
    offset, table, body = 2 + 4 * count, b"", b""
    for e in range(count):
        table += struct.pack(">i", offset + len(body))
        body += entries.get(e, b"")
    return struct.pack(">h", count) + table + body


def main():
    os.makedirs(OUT, exist_ok=True)
    files = {}
    for sid in SPRITE_IDS + list(SPRITES):
        files[sid] = sprite(*SPRITES.get(sid, (1, 16, 16)))
    for i in range(1, 145):
        files[ASSET_BASE + i] = sprite(*ASSETS.get(i, (1, 16, 16)))
    files[458854] = b"".join(struct.pack(">i", ASSET_BASE + i) for i in range(1, 145))
    for iid, size in IMAGES.items():
        files[iid] = png(*size)
    for eid in IMAGE_ENTRIES:
        files[eid] = b"\0" + struct.pack(">i", BLANK_PNG) + b"\0"
    files[131083] = bytes([len(LINK_PAGES)]) + b"".join(
        struct.pack(">iiii", subtext, text, sub_icon, icon) for text, icon, subtext, sub_icon in LINK_PAGES)
    base = struct.pack(">h", 256) + bytes(i % 8 for i in range(256))  # the frame of each tile id
    files[65538] = level_pack({0: base,
                               1: catapult_level(0, 0, [(16, 6), (17, 6), (18, 9)]),
                               2: catapult_level(0, 1, [(15, 5), (19, 8)], wind=(40, 60)),
                               3: catapult_level(1, 0, [(12, 4), (14, 6), (16, 8)]),
                               10: flight_level(0, [(200, 120, 0), (260, 160, 1), (330, 200, 2), (520, 226, 3)]),
                               11: flight_level(1, [(190, 110, 0), (300, 180, 1), (440, 226, 2)]),
                               12: flight_level(1, [(220, 140, 0), (280, 170, 0), (360, 210, 1), (600, 226, 3)]),
                               69: world_map()})
    for sid in SOUNDS:
        files[sid] = wav()
    for rid, data in files.items():
        with open(os.path.join(OUT, str(rid)), "wb") as f:
            f.write(data)


if __name__ == "__main__":
    main()
