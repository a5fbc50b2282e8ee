"""Writes every store file into src/main/resources: python3 tools/stores.py
Placeholder art only: solid rectangles. wb and lb come from the modules of their owners and are
skipped while a module is missing."""
import importlib, os, struct, sys
sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
from store import png, box, image, container, sheet, kit

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
PAL = [0xC03030, 0x3060C0, 0x30A040, 0xD0A020, 0x8040B0, 0x20A0A0, 0xE07020, 0x808080, 0xE0E0E0, 0x604020]
col = lambda i: PAL[i % len(PAL)]
tl = lambda sizes: [[(w, h, col(i), 0, 0)] for i, (w, h) in enumerate(sizes)]       # top-left at the point
ctr = lambda sizes: [[(w, h, col(i), -(w // 2), -(h // 2))] for i, (w, h) in enumerate(sizes)]
bot = lambda sizes: [[(w, h, col(i), -(w // 2), -h)] for i, (w, h) in enumerate(sizes)]  # foot point

# ---- fighters: one image of 10 parts, 7 pieces (ws layers), the same layout for sheets 9 and 12 ----
#             hair      top       trunks    gloves/boots skin
LOOKS = [(0x202020, 0xC02020, 0x202080, 0xE0E0E0, 0xE0B080), (0x806020, 0x2040C0, 0x101010, 0xC02020, 0xC89060),
         (0x101010, 0x209040, 0x605020, 0x202020, 0x8C5A30), (0xE0D040, 0x101010, 0xC02020, 0xE0C000, 0xF0C090),
         (0x603010, 0xE08020, 0x303030, 0x2060E0, 0xD0A070), (0x303030, 0x8030A0, 0xE0E0E0, 0x802080, 0x704020),
         (0xC0C0C0, 0x20A0A0, 0x104040, 0xE0E0E0, 0xE8B888), (0x401000, 0xE0E0E0, 0x2040A0, 0x101010, 0xB07848),
         (0x101010, 0x606060, 0xA02020, 0xE0E000, 0xD8A878), (0xA03010, 0x101010, 0x20A040, 0xE04080, 0xF0C8A0)]
# module: (x, y, w, h) in the fighter image, part colour index into a look (0 hair is the head's top)
PARTS = [((0, 0, 8, 9), 4), ((8, 0, 12, 14), 1), ((20, 0, 14, 12), 1), ((34, 0, 4, 12), 4), ((38, 0, 12, 4), 4),
         ((50, 0, 5, 5), 3), ((55, 0, 12, 6), 2), ((67, 0, 5, 16), 4), ((72, 0, 16, 5), 4), ((88, 0, 6, 5), 3)]
HEAD, TORSO, LYING, ARM, ARMF, GLOVE, TRUNKS, LEG, LEGF, BOOT = range(10)
PIECES = [(0, 8), (8, 34), (34, 50), (50, 55), (55, 67), (67, 88), (88, 94)]  # x ranges of the 7 layers
W, H = 94, 16

def fighter_rects(i, x0=0, x1=W):
    look, r = LOOKS[i], []
    for (x, y, w, h), c in PARTS:
        if x0 <= x < x1:
            r += box(x - x0, y, w, h, look[c])
    r += [(1 - x0, 0, 6, 3, look[0])] if x0 == 0 else []  # hair
    return r

def pose(arms='down', legs='stand', lean=0, drop=0):
    """A frame facing right, foot point (0, 0): list of (module, dx, dy, 0), back to front."""
    u = lambda m, x, y: (m, x + lean, y + drop, 0)
    f = []
    f += [u(ARMF, -2, -33), u(GLOVE, 9, -34)] if arms == 'grab' else \
         [u(ARM, -9, -48), u(GLOVE, -10, -52)] if arms == 'up' else [u(ARM, -9, -37), u(GLOVE, -10, -26)]
    f += [(LEG, -7 if legs == 'walk' else -5, -20, 0), (BOOT, -8 if legs == 'walk' else -6, -5, 0)]
    f += [(LEGF, 2, -22, 0), (BOOT, 17, -23, 0)] if legs == 'kick' else \
         [(LEG, 2 if legs == 'walk' else 0, -20, 0), (BOOT, 2 if legs == 'walk' else 0, -5, 0)]
    f += [u(TRUNKS, -6, -25), u(TORSO, -6, -38), (HEAD, -4 + lean - (lean < 0), -46 + drop, 0)]
    f += {'down': [u(ARM, 5, -37), u(GLOVE, 5, -26)], 'up': [u(ARM, 5, -48), u(GLOVE, 5, -52)],
          'guard': [u(ARMF, -2, -35), u(GLOVE, 9, -36)], 'punch': [u(ARMF, 4, -35), u(GLOVE, 15, -36)],
          'grab': [u(ARMF, 4, -36), u(GLOVE, 15, -37)]}[arms]
    return f

LYING_POSE = [(ARMF, -14, -12, 0), (LEGF, 6, -5, 0), (BOOT, 21, -6, 0), (TRUNKS, 3, -8, 0), (LYING, -9, -12, 0),
              (HEAD, -17, -10, 0), (ARMF, -6, -4, 0)]
POSES = [pose(), pose('guard'), pose('punch'), pose('guard', 'kick'), pose('guard', drop=6), pose(lean=-3),
         LYING_POSE, pose('grab'), pose(legs='walk'), pose('up')]
STAND, GUARD, PUNCH, KICK, CROUCH, HIT, LIE, GRAB, WALK, UP = range(10)
seq = lambda *fs: [(f, 2, 0, dy, 0) for f, dy in ((f if isinstance(f, tuple) else (f, 0)) for f in fs)]
MOVES = {'stand': seq(STAND, STAND, STAND, GUARD, GUARD, STAND), 'walk': seq(WALK, STAND, WALK, STAND, WALK, STAND),
         'punch': seq(GUARD, GUARD, PUNCH, PUNCH, PUNCH, GUARD), 'kick': seq(STAND, CROUCH, KICK, KICK, KICK, STAND),
         'grab': seq(GUARD, GRAB, GRAB, GRAB, GRAB, GRAB), 'hit': seq(HIT, HIT, HIT, HIT, STAND, STAND),
         'fall': seq(HIT, CROUCH, LIE, LIE, LIE, LIE), 'jump': seq(CROUCH, (STAND, -6), (KICK, -10), (KICK, -10), (STAND, -6), CROUCH),
         'taunt': seq(STAND, UP, UP, STAND, UP, UP), 'held': seq(HIT, HIT, HIT, HIT, HIT, HIT)}
CYCLE = ['punch', 'kick', 'grab', 'hit', 'fall', 'jump', 'taunt', 'walk']
SPECIAL = {0: 'grab', 1: 'held', 3: 'stand', 4: 'taunt', 89: 'walk', 95: 'walk', 90: 'stand'}
# one animation per action id 0..121 (animation a = action a), 6 frames of 2 game frames each
ANIMS = [MOVES[SPECIAL.get(a, CYCLE[a % 8])] for a in range(122)]
FIGHTER = sheet([p[0] for p in PARTS], POSES, ANIMS)

def ws_page(i):
    """Seven layers: (short x, short y, image); layer 0 is the full-size base holding piece 0."""
    r = b''
    for n, (x0, x1) in enumerate(PIECES):
        w = W if n == 0 else x1 - x0
        r += struct.pack('<hh', 0 if n == 0 else x0, 0) + image(png(w, H, fighter_rects(i, x0, x1)))
    return r

def main():
    s = {}
    # ms: pages 0-1 unused, sheet 1 logo (2-3), 2 title (4-5), 3 HUD kit (6-7), 4 (8-9), 5 (10-11)
    logo = kit([[(130, 50, 0x801818, -65, -25), (120, 8, 0xF0F0F0, -60, -16), (120, 8, 0xF0F0F0, -60, 8),
                 (60, 12, 0xE0C020, -30, -6)]])
    title = kit([[(160, 120, 0x182860, 0, 0), (140, 30, 0xC02020, 10, 20), (120, 10, 0xF0F0F0, 20, 58),
                  (100, 6, 0xE0C020, 30, 100)], [(140, 30, 0xC02020, 0, 0)]])
    hud = [(16, 14)] * 48
    for f, wh in {0: (104, 14), 1: (104, 14), 2: (112, 14), 3: (104, 14), 4: (5, 14), 5: (5, 14), 6: (60, 14),
                  7: (60, 14), 8: (117, 16), 9: (117, 16), 10: (117, 16), 19: (12, 12), 20: (12, 12), 36: (12, 12), 37: (12, 12),
                  38: (8, 10), 39: (8, 10), 40: (8, 10)}.items():
        hud[f] = wh
    for f in range(11, 19):
        hud[f] = (8, 8)
    menu = kit(tl([(40, 60), (40, 60), (40, 60), (40, 60), (220, 30)] + [(24, 24)] * 11))
    piece = kit(tl([(40, 8)] + [(10, 10)] * 4 + [(16, 16)] * 11), [[(0, 4, 0, 0, 0)], [(f, 3, 0, 0, 0) for f in range(1, 5)]])
    s['ms'] = [b'', b''] + [p for k in (logo, title, kit(tl(hud)), menu, piece) for p in k]
    # rs: sheet 6 prompt box and charge icons (0-1), sheet 7 message box (2-3), sheet 8 ring posts (4-5)
    # frame 0 the box, 1-7 charge icons, 8-11 the box with a growing text block (sequences 1-3)
    prompt = [[(120, 30, 0x202020, -60, -15)]] + ctr([(6 + 2 * k, 6 + 2 * k) for k in range(1, 8)]) + \
        [[(120, 30, 0x202020, -60, -15), (w, 12, 0xF0F0F0, -w // 2, -6)] for w in (40, 70, 100, 20)]
    s['rs'] = list(kit(prompt, [[(0, 1, 0, 0, 0), (0, 8, 0, 0, 0)], [(8, 1, 0, 0, 0), (8, 14, 0, 0, 0)],
                                [(9, 1, 0, 0, 0), (9, 14, 0, 0, 0)], [(10, 1, 0, 0, 0), (10, 10, 0, 0, 0)]]))
    s['rs'] += kit(bot([(50, 14)] * 4), [[(f, 3, 0, 0, 0) for f in range(4)]])
    s['rs'] += kit(bot([(6, 30), (6, 24), (6, 28), (6, 28)]) + ctr([(40, 14)]))
    # ws: sheet 9 header (0), fighters 0-9 in seven layers (1-10), floor cursor sheet 10 (11-12)
    cursor = kit([[(24, 8, 0xC02020, -12, -4), (8, 4, 0xF0F0F0, -4, -2)], [(16, 6, 0xE0C020, -8, -3), (8, 4, 0xF0F0F0, -4, -2)],
                  [(8, 4, 0xF0F0F0, -4, -2)]], [[(f, 3, 0, 0, 0) for f in (0, 1, 2) * 4]])
    s['ws'] = [FIGHTER] + [ws_page(i) for i in range(10)] + list(cursor)
    # mw: sheet 12 header (0, the fighters' layout, animation 0 the versus pose), fighters 0-9 as one image each (1-10)
    s['mw'] = [sheet([p[0] for p in PARTS], POSES, [MOVES['taunt']] + ANIMS[1:])] + [image(png(W, H, fighter_rects(i))) for i in range(10)]
    # ci: portrait frame (0) and portraits 1-15, 50 x 60; introi: versus screen tiles 0-4
    face = lambda i: image(png(50, 60, box(15, 8, 20, 24, LOOKS[i % 10][4]) + [(16, 8, 18, 6, LOOKS[i % 10][0])]
                               + box(5, 34, 40, 26, col(i) if i >= 10 else LOOKS[i][1])))
    s['ci'] = [image(png(50, 60, box(0, 0, 50, 60, 0x303850)))] + [face(i) for i in range(15)]
    s['introi'] = [image(png(w, h, box(0, 0, w, h, c))) for w, h, c in
                   ((8, 12, 0xC0C0C0), (12, 16, 0x606880), (8, 4, 0xE0C020), (24, 36, 0xC02020), (24, 36, 0x2040C0))]
    # intros: sheet 11, the versus rings: 0 mat edge, 1 apron, 2-3 ropes, 4-5 posts
    ropes = lambda c: [(160, 2, c, -80, -20), (160, 2, c, -80, -11), (160, 2, c, -80, -2)]
    s['intros'] = list(kit([[(160, 4, 0xD0D0D0, -80, -2)], [(170, 12, 0x2040A0, -85, 0)], ropes(0xC02020), ropes(0xF0F0F0)]
                           + bot([(6, 30), (6, 30)])))
    for name, mod, fns in (('wb', 'wb_actions', ['record0']), ('wb', 'wb_story', ['record1', 'record2', 'record3']),
                           ('lb', 'lb', ['record0'])):
        try:
            m = importlib.import_module(mod)
        except ImportError:
            print('skipping', name, '(no module %s yet)' % mod)
            s[name] = None
            continue
        if name not in s or s[name] is not None:
            s[name] = s.get(name, []) + [getattr(m, f)() for f in fns]
    for name, recs in s.items():
        if recs is not None:
            with open(os.path.join(OUT, name), 'wb') as f:
                f.write(container(recs))
            print(name, len(recs), 'records')

if __name__ == '__main__':
    main()
