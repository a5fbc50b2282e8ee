"""lb record 0: the opponent's rules, read by Ai.decide (see Ai.java for the word formats).

Layout: 4 header bytes (not read), listStarts = 325 bytes from offset 4 (81 big-endian words, the
start of each situation's rule list in ruleWords, then one byte: the start of the default list) and
ruleWords = 4770 bytes from offset 329 (the rule words). Situation = distance band * 27 + mode * 9 +
own state * 3 + player state, as Ai.decide computes it.
"""
import struct

EQ, NE, LT, GE, LE, GT, V = 0, 1, 2, 3, 4, 5, 8
# Ai.inputs slots (AI even, player odd), the rest set by Ai.decide
TARGET_AI, EDGE_AI, DIST, SLIDE, NOT3, HASTARGET, LEVEL = 4, 12, 46, 47, 48, 50, 51
TARGET_PL, ACT, PACT, NOT_BEHIND, PL_NOT_BEHIND, ADZ = 5, 52, 53, 54, 55, 56
# kinds: 0 plain, 1 attack (aggressionScale), 2 reaction (reactionScale), 3 wait (inverse)
PLAIN, ATT, REACT, WAIT = 0, 1, 2, 3
# groups (the index of Ai.groupPicks and the other group arrays)
G_STOP, G_DASH, G_STRIKE, G_GRAB, G_HOLD, G_SPECIAL, G_GO, G_AWAY, G_WAIT, G_PIN, G_OTHER = range(11)


def R(decision, weight, kind, group, *conds):
    words = [decision << 24 | weight << 16 | kind << 12 | len(conds) << 8 | group]
    for slot, op, value in conds:
        words.append(slot << 24 | op << 16 | (value & 0xffff))
    return words


def W(decision, weight, *conds):
    """A wait; while walking (decide runs every frame then) only decision 60 pauses."""
    return R(decision, weight, WAIT, G_WAIT, *(((ACT, NE, 89),) if decision != 60 else ()) + conds)


def C(slot, op, index):
    """Condition against the constant Ai.values[index]."""
    return (slot, op | V, index)


# default list, also the tail of every list but the hold list
COMMON = [
    R(11, 25, PLAIN, G_GO, (HASTARGET, EQ, 1), (TARGET_AI, EQ, 0), (TARGET_PL, EQ, 0), C(DIST, GT, 75)),
    R(22, 4, PLAIN, G_OTHER, (TARGET_AI, EQ, 1), C(DIST, GT, 75)),
    R(9, 60, REACT, G_GRAB, (PACT, EQ, 91), C(SLIDE, LE, 73)),
    R(8, 80, ATT, G_STRIKE, (ACT, EQ, 86)),
    W(38, 6),
    W(54, 6, (LEVEL, LT, 8)),
    W(45, 4, (LEVEL, LT, 4)),
    R(7, 10, PLAIN, G_GO, C(DIST, GT, 68)),
]

HOLD = [
    R(56, 30, ATT, G_HOLD, (ACT, EQ, 0)),
    R(27, 20, ATT, G_HOLD, (ACT, EQ, 0)),
    R(25, 15, ATT, G_HOLD, (ACT, EQ, 0)),
    R(26, 15, ATT, G_HOLD, (ACT, EQ, 0)),
    R(56, 25, ATT, G_HOLD, (ACT, EQ, 0), (EDGE_AI, EQ, 0), (LEVEL, GE, 3)),
    R(12, 25, ATT, G_STRIKE, (ACT, EQ, 0)),
    R(1, 10, PLAIN, G_STOP, (ACT, EQ, 1)),
    W(38, 10, (ACT, EQ, 1)),
]

# base lists by distance band (close, near, far) for the player down and neutral modes
DOWN = [
    [R(15, 35, ATT, G_PIN, (NOT3, EQ, 1)), R(16, 20, ATT, G_PIN, (NOT3, EQ, 1), (LEVEL, GE, 3)),
     R(8, 20, ATT, G_STRIKE), W(37, 10)],
    [R(7, 50, ATT, G_GO), R(10, 15, ATT, G_OTHER, (EDGE_AI, EQ, 1), (LEVEL, GE, 5)), W(53, 8)],
    [R(7, 45, ATT, G_GO), R(6, 10, PLAIN, G_AWAY, (LEVEL, GE, 5)),
     R(10, 20, ATT, G_OTHER, (EDGE_AI, EQ, 1), (LEVEL, GE, 5)), W(51, 10)],
]
NEUTRAL = [
    [R(8, 40, ATT, G_STRIKE, (ADZ, LT, 10)), R(9, 25, ATT, G_GRAB, (ADZ, LT, 6)),
     R(7, 30, PLAIN, G_GO, (ADZ, GE, 6)), R(2, 10, REACT, G_DASH, (NOT_BEHIND, EQ, 0)),
     R(1, 5, PLAIN, G_STOP), W(37, 10)],
    [R(7, 45, ATT, G_GO), R(3, 12, ATT, G_DASH, (LEVEL, GE, 3), (ADZ, LT, 8)), W(36, 10),
     R(17, 10, REACT, G_AWAY, (NOT_BEHIND, EQ, 0))],
    [R(7, 50, ATT, G_GO), R(3, 8, ATT, G_DASH, (LEVEL, GE, 6), (ADZ, LT, 8)), W(50, 10),
     W(48, 6, (LEVEL, LT, 6)), W(60, 4, (LEVEL, LT, 3), (ACT, EQ, 89)),
     R(17, 8, REACT, G_AWAY, (NOT_BEHIND, EQ, 0))],
]


def extras(d, m, e, r):
    """Rules that only some situations add in front of their base list."""
    out = []
    if m == 0:
        return out
    if e == 0:  # power bar full: the special, from standing or walking
        w = 70 if m == 2 else 30
        out += [R(4, w, ATT, G_SPECIAL, (ACT, EQ, 3)), R(4, w, ATT, G_SPECIAL, (ACT, EQ, 89))]
    if m == 1:
        return out
    if e == 2:  # hurt
        out += [R(17, 15, REACT, G_AWAY, (NOT_BEHIND, EQ, 0)), W(47, 8)]
        if d == 0:
            out += [R(2, 10, REACT, G_DASH)]
    if r == 0:  # player stunned or recovering: punish
        out += [R(9, 35, REACT, G_GRAB, (ADZ, LT, 6)), R(8, 30, REACT, G_STRIKE, (ADZ, LT, 10))] if d == 0 \
            else [R(3, 20, REACT, G_DASH, (ADZ, LT, 8)), R(7, 30, REACT, G_GO)]
    elif r == 1:  # player guarding: grab or hold back
        out += [R(9, 30, ATT, G_GRAB, (ADZ, LT, 6)), W(55, 10)] if d == 0 \
            else [W(58, 10)]
    if d > 0:
        out += [R(3, 10, ATT, G_DASH, (PL_NOT_BEHIND, EQ, 0), (ADZ, LT, 8))]
    return out


def flat(rules):
    return [w for rule in rules for w in rule]


def record0():
    t2 = [0]  # index 0: an empty list; chains to 0 end
    common = len(t2)
    t2 += flat(COMMON) + [0]
    hold = len(t2)
    t2 += flat(HOLD) + [0]
    base = {}
    for d in range(3):
        for m, lists in ((1, DOWN), (2, NEUTRAL)):
            base[d, m] = len(t2)
            t2 += flat(lists[d]) + [common]  # chain to the common tail
    t1, seen = [], {}
    for s in range(81):
        d, m, e, r = s // 27, s // 9 % 3, s // 3 % 3, s % 3
        if m == 0:
            t1.append(hold)
            continue
        words = tuple(flat(extras(d, m, e, r)) + [base[d, m]])
        if words not in seen:
            seen[words] = len(t2)
            t2 += words
        t1.append(seen[words])
    assert common < 256 and len(t2) <= 1192 and max(t2) < 1 << 32
    body1 = struct.pack('>81I', *t1) + bytes([common])
    body2 = struct.pack('>%dI' % len(t2), *t2)
    return b'lb\x00\x01' + body1 + body2 + bytes(4770 - len(body2))


if __name__ == '__main__':
    print(len(record0()))
