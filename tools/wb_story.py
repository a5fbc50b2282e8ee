"""wb records 1-3: the tutorial steps, the story records and the arena tiles.

Records 1 and 2 are little-endian int32s as Unit.readInt reads them; record 3 is bytes.
Text ids refer to src/main/resources/text.
"""
import struct


def ints(*values):
    return struct.pack('<%di' % len(values), *values)


# Tutorial (MatchScreen.nextTutorialStep): per step the text id (-1 = none), the path node for
# side 1, the action for side 1 and the move expected from the player (-1 = none each).
# Only a step with an expected move clears tutorialTextShown on fire, so a step that scripts or
# moves side 1 has no text and follows such a step.
TUTORIAL = [
    (560, -1, -1, -1),  # text only: 5 goes on
    (561, -1, -1, 4),   # the player strikes with 5 (action 4); ends when side 1's reaction ends
    (-1, 5, -1, -1),    # side 1 walks up to the player (stepPath case 5); Ai.advanceScript ends it
    (-1, -1, 4, -1),    # side 1 strikes (action 4); ends when the player's reaction ends
    (562, -1, -1, 0),   # the player grabs with 3 (action 0); ends when side 1's reaction ends
    (563, -1, -1, 68),  # 3 again: ends when the player's own non-attack action ends
    (564, -1, -1, -1),  # text only: power bar and special; then the story goes on
]


def record1():
    return b''.join(ints(*step) for step in TUTORIAL)


END = 85  # the type 3 record; it must come after every record a walk can target


def panel(next_id, pages, choice=None, kind=2):
    """Type 2 (or 0): pages of (text id, portrait); choice = (prompt, label1, label2, next1, next2)."""
    data = ints(kind, next_id) + (ints(0) if kind == 2 else b'') + ints(len(pages))
    for text, portrait in pages:
        data += ints(text, portrait)
    return data + (ints(1, *choice) if choice else ints(0))


def fight(next_id, difficulty, opponent):
    return ints(1, next_id, difficulty, opponent, 0, 0, 0, 0)


# Portraits: 0-9 are the fighters, 10 the coach, 11 the promoter, 12 the rival, 13 the
# commissioner, 14 the announcer. Records 52-84 stand in for others through loadScene's remaps.
STORY = {
    0: panel(1, [(400, 10), (401, 10), (402, 11)]),
    1: fight(2, 0, 9),                       # the tutorial
    2: panel(3, [(403, 10)]),
    3: fight(4, 1, 2), 52: fight(4, 1, 7),
    4: panel(5, [(404, 11), (405, 11)]),
    5: panel(6, [(406, 12), (407, 10)], kind=0),
    6: panel(7, [(408, 11)], (409, 410, 411, 7, 15)),
    55: panel(7, [(412, 11)], (409, 410, 411, 7, 15)),
    # ending A: 7 -> 8 (57) -> ... -> 14 (63)
    7: fight(8, 2, 8),
    8: panel(9, [(413, 13), (414, 3)]), 57: panel(58, [(415, 13)]),
    9: fight(10, 1, 3), 58: fight(59, 1, 6),
    10: panel(11, [(416, 12)]), 59: panel(60, [(416, 12)]),
    11: fight(12, 3, 4), 60: fight(61, 3, 0),
    12: panel(13, [(417, 14), (418, 10)]), 61: panel(62, [(417, 14), (418, 10)]),
    13: panel(14, [(419, 11)]), 62: panel(63, [(419, 11)]),
    14: panel(END, [(420, 10), (421, 10)]), 63: panel(END, [(420, 10), (421, 10)]),
    # ending B: 15 -> 16/17 -> 18 -> 19 -> 20 -> 21 -> (22 ... 27 | 28 ... 34) -> 35 -> 36 -> 37
    # -> 38 -> 39 -> 46 -> 32 -> 33
    15: panel(16, [(422, 11), (423, 13)], (424, 425, 426, 16, 17)),
    16: fight(18, 2, 2), 64: fight(18, 2, 1),
    17: fight(18, 1, 2), 65: fight(18, 1, 9),
    18: panel(19, [(427, 14)]),
    19: fight(20, 1, 7), 67: fight(20, 1, 8),
    20: panel(21, [(428, 11), (429, 12)]),
    21: panel(22, [(430, 12)], (431, 432, 433, 22, 28)),
    69: panel(22, [(434, 12)], (431, 432, 433, 22, 28)),
    22: fight(23, 2, 6), 70: fight(23, 2, 5),
    23: panel(24, [(435, 10)]), 71: panel(24, [(436, 10)]),
    24: fight(25, 1, 3), 72: fight(25, 1, 7),
    25: panel(26, [(437, 13)]), 73: panel(26, [(438, 13)]),
    26: fight(27, 3, 1),
    27: panel(35, [(439, 11)]),
    28: fight(29, 3, 0),                     # loading 28 sets reversed, so 35 becomes 44
    29: panel(30, [(440, 12), (441, 12)]),
    30: fight(31, 2, 1), 76: fight(31, 2, 4),
    31: panel(34, [(442, 10)]), 77: panel(34, [(443, 10)]),
    34: fight(35, 1, 5),
    35: panel(36, [(444, 13)]), 44: panel(36, [(445, 12)]),
    36: fight(37, 3, 6), 80: fight(37, 3, 9),
    37: panel(38, [(446, 14)]),
    38: fight(39, 2, 0), 82: fight(39, 2, 8),
    39: panel(46, [(447, 10)]),
    46: panel(32, [(448, 11)]), 84: panel(32, [(449, 11)]),
    32: fight(33, 3, 5), 78: fight(79, 3, 2),
    33: panel(END, [(450, 14), (451, 10)]), 79: panel(END, [(450, 14), (451, 10)]),
    END: ints(3),
}


def record2():
    # Numbers no path targets are spacers: pageless type 2 records that lead to the end.
    return b''.join(STORY.get(i, panel(END, [])) for i in range(END + 1))


def record3():
    # Scene 60 step 24: a tile count, then per tile a row count and two bytes per row.
    return bytes([1, 1, 0, 0])
