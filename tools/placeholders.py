#!/usr/bin/env python3
"""Writes the game's blank placeholder art into src/main/resources/res/<id>.

The art is missing: every sprite, image and sound is a blank stand-in with the
frame counts and bounds that the code indexes. Add new ids to the tables below
and run: python3 tools/placeholders.py"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(__file__), "..", "src", "main", "resources", "res")
BLANK_PNG = 196608  # the one blank PNG that image entries name

# sprite id: (frames, width, height); any other listed id is one 16x16 frame
SPRITES = {131263: (1, 8, 6), 131267: (1, 8, 6), 131273: (1, 8, 6), 131275: (1, 8, 6),
           131165: (1, 64, 16), 131166: (1, 64, 16), 131176: (1, 64, 16), 131177: (1, 64, 16),
           131181: (1, 64, 16), 131264: (4, 24, 24)}
SPRITE_IDS = [131084, 131086, 131087, 131092, 131097, 131098, 131100, 131102, 131103, 131106, 131108,
              131111, 131113, 131118, 131119, 131128, 131130, 131131, 131134, 131135, 131138, 131139,
              131141, 131147, 131148] + list(range(131240, 131249))
ASSET_BASE = 131372  # frameSets[i] is sprite ASSET_BASE + i, listed in the table 458854
ASSETS = {}          # frameSets index: (frames, width, height)
IMAGES = {131073: (8, 12), 131074: (8, 12), 131075: (32, 32), 131076: (32, 32), 131077: (32, 32), BLANK_PNG: (32, 32)}
# "more games" pages: (text, icon, subtext, sub-icon) ids; -1 is none
LINK_PAGES = [(142, 131075, 145, -1), (143, 131076, 146, -1), (144, 131077, 147, -1)]
IMAGE_ENTRIES = [131117]
SOUNDS = range(131078, 131083)


def sprite(frames, w, h):
    # AnimatedSprite: compact bounds, byte lengths; each frame one region entry and one box
    out = bytes([0, frames, 1 if frames > 1 else 0, 0]) + struct.pack("bbBB", -(w // 2), -(h // 2), w, h) + b"\0"
    out += bytes([255] * frames) + bytes([100] * frames) + b"\0"
    frame = b"\0\0" + bytes([1, 0]) + struct.pack("bbBB", -(w // 2), -(h // 2), w, h)
    frame += struct.pack(">h", 1) + bytes([2, 0x40, 0x40, 0x40]) + struct.pack("bbBB", -(w // 2), -(h // 2), w - 1, h - 1)
    return out + frame * frames


def png(w, h):
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    rows = b"".join(b"\0" + b"\0\0\0\0" * w for _ in range(h))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


def wav():
    samples = b"\x80" * 800  # 0.1 s of silence, 8 kHz 8-bit mono
    fmt = struct.pack("<HHIIHH", 1, 1, 8000, 8000, 1, 8)
    return (b"RIFF" + struct.pack("<I", 36 + len(samples)) + b"WAVEfmt " + struct.pack("<I", 16) + fmt
            + b"data" + struct.pack("<I", len(samples)) + samples)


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
    for sid in SOUNDS:
        files[sid] = wav()
    for rid, data in files.items():
        with open(os.path.join(OUT, str(rid)), "wb") as f:
            f.write(data)


if __name__ == "__main__":
    main()
