"""wb record 0: the fight tables that Input.stepLoadMatch (scene 53, step 1) parses into Board.

All values are little-endian int32: 122 actions, 48 unused bytes, statScale (3 classes x 17),
specialTable (10 fighters: special action, path length, up to 4 path nodes) and fighterData (10 x 23).
An action is 18 fields, its boxes (count + triples) and its input groups (count + groups of input
mask, triple count and triples). The meanings are documented in Board.java.
"""
import struct

# action fields 0..17
(DRAW, IDLE, TYPE, SPEED, STUN, CHANCE, MIN_TIME, DAMAGE, RECOVERY, COUNTER, HIT, REACTION, FOLLOW, KEY,
 COUNTER_TIME, POWER, LAND, FLAGS) = range(18)
# flags (bits MatchScreen reads: 4, 8, 0x10, 0x200, 0x400, 0x2000, 0x8000; Board's own: the rest)
FACE, WALK, END, GUARD, COUNTERABLE, LOOP, MOTION, CORNER, CHARGE, SHAKE = \
    4, 8, 0x10, 0x20, 0x40, 0x80, 0x600, 0x800, 0x2000, 0x8000
# input masks MatchScreen queues; a group triple is (action, condition, range): condition -1 any,
# 0..15 the opponent's action type, 100 carrying the floor target; range 0 any, else the most x apart
UP, RIGHT, LEFT, DOWN, FIRE, DOUBLE, GRAB, DASH = 2, 4, 8, 16, 32, 128, 256, 512
ANY, WEAPON = -1, 100
# action types: 0 neutral, 1 moving, 2 throw, 3 strike, 4 thrown, 5 down, 6 untouchable, 7 hurt,
# 9 held, 10 holding, 11 submission, 13 pin
ACTIONS = {}


def action(a, kind=0, follow=3, flags=END, box=(8, 8, 40), groups=(), **f):
    """Stores action a; keyword names are the field names above in lower case."""
    v = [0] * 18
    v[TYPE], v[FOLLOW], v[FLAGS], v[SPEED] = kind, follow, flags, 3
    v[CHANCE] = v[COUNTER] = v[REACTION] = v[KEY] = -1
    v[HIT] = 2
    for k, x in f.items():
        v[globals()[k.upper()]] = x
    ACTIONS[a] = (v, [box], list(groups))


def attack(a, reaction, damage, kind=3, reach=24, flags=END, **f):
    """An attack: the reaction is given to the opponent when its box meets the opponent's."""
    f.setdefault('recovery', 250)
    f.setdefault('power', damage)
    action(a, kind, flags=flags, box=(8, reach, 40), reaction=reaction, damage=damage, **f)


def down(a, recovery, follow=81, flags=0):
    action(a, 5, follow, flags, box=(20, 20, 10), recovery=recovery)


def hurt(a, follow=-1, recovery=800, flags=0):
    action(a, 7, follow, flags, recovery=recovery)


STAND = [(FIRE, [(53, WEAPON, 0), (14, 5, 40), (4, ANY, 0)]), (GRAB, [(70, 5, 40), (0, ANY, 0)]),
         (DOUBLE, [(62, 5, 40)])]
HOLD = [(UP, [(22, 9, 0)]), (RIGHT | LEFT, [(20, 9, 0)]), (DOWN, [(24, 9, 0)]), (FIRE, [(28, 9, 0)]),
        (GRAB, [(42, ANY, 0)])]

# standing, walking (89 and its backward look 90), dashing (95, 96), the run off the ropes (91, 92)
action(3, 0, 3, FACE | END, groups=STAND + [(DASH, [(91, ANY, 0)])], idle=1)
for a, draw, speed in ((89, 2, 3), (90, 3, 3), (95, 2, 6), (96, 3, 6)):
    action(a, 1, -1, WALK | LOOP, groups=STAND + [(DASH, [(95, ANY, 0)])], idle=2, draw=draw, speed=speed)
action(97, 1)
action(91, 1, 91, END, groups=[(FIRE, [(12, ANY, 0)])], speed=8)
action(92, 1, 91, 0)
# the corner: climb (ends on the corner), stand on top, leap, dive; a missed dive crashes (58)
action(84, 7, 86, GUARD | CORNER)
action(86, 7, -1, GUARD, groups=[(GRAB | FIRE, [(85, ANY, 0)]), (DASH, [(3, ANY, 0)])])
action(85, 6, 116, GUARD)
attack(116, 60, 150, flags=MOTION, follow=81, hit=-1, recovery=0, reach=20)
down(58, 700)
# strikes: 4 -> 5 -> 9 chain on 5 after each hit frame; 12 runs on with the run's speed
attack(4, 7, 60, groups=[(FIRE, [(5, ANY, 0)])], flags=END | COUNTERABLE, counter=0, counter_time=400)
attack(5, 7, 70, groups=[(FIRE, [(9, ANY, 0)])], flags=END | COUNTERABLE, counter=0, counter_time=400)
attack(9, 60, 90, hit=3, recovery=450, chance=5, stun=500, flags=END | COUNTERABLE, counter=0)
attack(12, 60, 90, hit=0, recovery=300, chance=5, stun=400, flags=END | MOTION, reach=20)
attack(14, 61, 60, reach=20, recovery=300)
attack(53, 60, 120, recovery=400, chance=3, stun=600)
action(7, 0)
down(60, 1400, flags=SHAKE)
down(61, 1200)
for a in (81, 82):
    action(a, 7, 3, END)
for a in (76, 78, 79, 80):
    hurt(a)
hurt(87, 81, 600)
action(88, 0, min_time=1500)
action(10, 6, flags=END | GUARD)
action(49, 0, power=150)
# grappling: 0 grabs and holds (the opponent is held in 1), then throws by direction, strikes,
# or lets go (42); 43 breaks a hold; 45-48 lift and drop
attack(0, 1, 0, kind=10, reach=22, follow=-1, flags=COUNTERABLE, recovery=0, power=20, groups=HOLD)
action(1, 9, -1, 0)
for a, land, damage in ((20, 40, 110), (22, -30, 140), (24, 20, 120), (69, 40, 110)):
    attack(a, a + 1 if a != 69 else 21, damage, kind=2, hit=1 if a == 69 else 0, recovery=300)
    if a != 69:
        action(a + 1, 4, 60, 0, land=land)
attack(28, 7, 80, kind=2, hit=1, chance=5, stun=400)
action(42, 10)
attack(43, 44, 30, kind=9, hit=0, recovery=0)
action(44, 7)
attack(45, 46, 0, kind=10, hit=0, follow=47, recovery=0, flags=0)
action(46, 4, 48, 0)
attack(47, 48, 140, kind=10)
action(48, 4, 60, 0)
# submission (62 on 63) and pin (70 on 71): 65 and 73 are the holder thrown off, which gets the
# other up (81); 66 and 75 win the round
attack(62, 63, 0, kind=11, hit=1, follow=-1, recovery=0, power=40, flags=CHARGE)
attack(70, 71, 0, kind=13, hit=1, follow=-1, recovery=0, power=40, flags=CHARGE)
for a in (63, 71):
    action(a, 11 if a == 63 else 13, -1, CHARGE, box=(20, 20, 10))
for a in (65, 73):
    attack(a, 81, 0, kind=7, hit=0, recovery=0, power=0, reach=30)
for a in (66, 75):
    action(a, 0, -1, 0)
# the specials of specialTable
for a, damage, reach in ((100, 260, 26), (104, 260, 32), (108, 250, 26), (110, 250, 26), (112, 260, 26),
                         (114, 260, 60), (120, 260, 24)):
    attack(a, 60, damage, reach=reach, recovery=400, power=0)
for a, land in ((102, 10), (106, -30)):
    attack(a, a + 1, 280, kind=2, hit=1, recovery=400, power=0)
    action(a + 1, 4, 60, 0, land=land)
action(115, 4, 60, 0)
attack(117, 60, 300, flags=MOTION, follow=81, hit=-1, recovery=0, power=0, reach=20)

# statScale: per class 17 percentages, per 15-level tier power, vitality, recovery, technique
STAT_SCALE = []
for c in range(3):
    for tier in range(4):
        p = 100 + 10 * tier
        STAT_SCALE += [p + 10 * (c == 0), p + 10 * (c == 2), p + 5 * (c == 1), p + 10 * (c == 1)]
    STAT_SCALE.append(100)
# specialTable: per fighter the special and its script (MatchScreen.stepPath modes)
COMBOS = [(100, [5]), (102, [0]), (117, [3]), (104, [5, 9]), (106, [0]),
          (108, [5, 10]), (110, [5]), (112, [4, 5]), (114, [6]), (120, [6])]
# fighterData: class at 0, power 3, technique 4, recovery 5, vitality 6; the rest unused
STATS = [(0, 12, 8, 9, 11), (2, 9, 9, 10, 12), (1, 9, 12, 10, 9), (0, 11, 9, 8, 12), (2, 10, 8, 11, 11),
         (1, 8, 12, 11, 9), (0, 12, 10, 8, 10), (1, 10, 11, 10, 9), (2, 9, 10, 9, 12), (1, 10, 10, 10, 10)]


def ints(*v):
    return struct.pack('<%di' % len(v), *v)


def record0():
    out = b''
    for a in range(122):
        fields, boxes, groups = ACTIONS.get(a) or ([0, 0, 0, 3, 0, -1, 0, 0, 0, -1, 2, -1, 3, -1, 0, 0, 0, END],
                                                  [(8, 8, 40)], [])
        out += ints(*fields) + ints(len(boxes)) + b''.join(ints(*t) for t in boxes) + ints(len(groups))
        for mask, triples in groups:
            out += ints(mask, len(triples)) + b''.join(ints(*t) for t in triples)
    out += bytes(48) + ints(*STAT_SCALE)
    for special, path in COMBOS:
        out += ints(special, len(path), *path)
    for c, power, technique, recovery, vitality in STATS:
        out += ints(c, 0, 0, power, technique, recovery, vitality, *[0] * 16)
    return out


if __name__ == '__main__':
    print(len(record0()))
