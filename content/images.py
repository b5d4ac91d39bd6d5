#!/usr/bin/env python3
"""Makes the sample game's placeholder images under src/main/assets with ImageMagick (/usr/bin/convert).
.tcp = PNG, .tcj = JPEG. One plain shape each; a word where a control has no label of its own.
Run: python3 /work/shared/content-images.py /work/main/src/main/assets"""
import os
import subprocess
import sys

A = sys.argv[1] if len(sys.argv) > 1 else '/work/main/src/main/assets'
SKIN = 'en/'
FONT = '/usr/share/fonts/truetype/dejavu/DejaVuSans-Bold.ttf'
CONVERT = '/usr/bin/convert'

# control states: normal / pressed / disabled / selected (tabs) / new (load slots)
BASE, PRESS, DISABLE, SELECT = '#2b4c7e', '#e8912d', '#5c5c5c', '#2e8b57'
EDGE = '#9fc0ee'
made = []


def run(path, args):
    full = os.path.join(A, path)
    os.makedirs(os.path.dirname(full), exist_ok=True)
    fmt = 'jpg:' if path.endswith('.tcj') else 'png32:'
    tail = ['-quality', '60'] if path.endswith('.tcj') else ['-define', 'png:compression-level=9']
    subprocess.check_call([CONVERT] + args + ['-strip'] + tail + [fmt + full])
    made.append(path)


def text_args(word, size, colour='white', gravity='center', offset='+0+0'):
    if not word:
        return []
    return ['-font', FONT, '-pointsize', str(size), '-gravity', gravity, '-stroke', '#000000',
            '-strokewidth', '1', '-fill', colour, '-annotate', offset, word]


def box(path, w, h, fill, word=None, size=None, edge=EDGE, radius=6):
    """A rounded rectangle in fill with a 2 px edge, optionally a word on it."""
    size = size or max(9, min(h // 2, 18))
    run(path, ['-size', '%dx%d' % (w, h), 'xc:none', '-fill', fill, '-stroke', edge, '-strokewidth', '2',
               '-draw', 'roundrectangle 1,1 %d,%d %d,%d' % (w - 2, h - 2, radius, radius)] + text_args(word, size))


def label(path, w, h, word, size=None, gravity='center', offset='+0+0'):
    """A transparent label image carrying only a word (drawn over a control's base image)."""
    size = size or max(9, min(h // 2, 18))
    run(path, ['-size', '%dx%d' % (w, h), 'xc:none'] + text_args(word, size, gravity=gravity, offset=offset))


def plate(path, w, h, fill, shape, word=None, size=20, gravity='center', offset='+0+0'):
    """A full background in fill with one shape (ImageMagick draw primitive) and an optional word."""
    run(path, ['-size', '%dx%d' % (w, h), 'xc:' + fill, '-fill', '#ffffff30', '-stroke', 'none',
               '-draw', shape] + text_args(word, size, gravity=gravity, offset=offset))


def control(d, w, h, words, select=False, skin=True, gravity='center', offset='+0+0'):
    """base/press/disable (and select) of one control folder plus a label per word."""
    box(d + 'base.tcp', w, h, BASE)
    box(d + 'press.tcp', w, h, PRESS)
    box(d + 'disable.tcp', w, h, DISABLE, edge='#8a8a8a')
    if select:
        box(d + 'select.tcp', w, h, SELECT)
    for name, word in words:
        label(d + (SKIN if skin else '') + name + '.tcp', w, h, word, None, gravity, offset)


def nice(name):
    return name.replace('_', ' ').capitalize()


# ---- title screen
plate('res/@title/v/bg.tcj', 320, 568, '#1d2b55', 'circle 160,200 160,290')
plate('res/@title/v/bg_1.tcj', 320, 568, '#6b3d2e', 'circle 160,200 160,290')
for side, cx in (('l', 150), ('r', 418)):
    plate('res/@title/h/%s/bg.tcj' % side, 568, 320, '#1d2b55', 'circle %d,150 %d,240' % (cx, cx))
    plate('res/@title/h/%s/bg_1.tcj' % side, 568, 320, '#6b3d2e', 'circle %d,150 %d,240' % (cx, cx))
    run('res/@title/h/%s/logo.tcp' % side, ['-size', '568x320', 'xc:none'] +
        text_args('Sample Game', 34, '#ffe9a8', 'northwest', '+%d+40' % (cx - 110)))
run('res/@title/v/logo.tcp', ['-size', '300x400', 'xc:none'] + text_args('Sample Game', 36, '#ffe9a8', 'north', '+0+40'))
plate('sys/boot.tcj', 320, 568, '#101010', 'rectangle 60,254 260,314', 'Sample Game', 22)

control('ui/title/', 200, 40, [(n, nice(n)) for n in ('start', 'continue', 'load', 'history', 'config', 'extra', 'website')])
control('ui/title/change/', 80, 32, [('down', 'More'), ('up', 'Back')], skin=False)
control('ui/title/help/', 64, 32, [('help', 'Help'), ('products', 'Shop')])
control('ui/title/top/', 64, 32, [('reward', 'Free')])

# ---- reading screen
control('ui/scene/', 48, 48, [])
for n, w in (('auto', 'Auto'), ('skip', 'Skip'), ('skip_ltd', 'Read'), ('prev', 'Prev'), ('hide', 'Hide'),
             ('menu', 'Menu'), ('next', 'Next'), ('back', 'Back')):
    label('ui/scene/icon/%s.tcp' % n, 48, 48, w, 12)
for n in ('next', 'prev', 'menu', 'back'):
    box('ui/scene/v/%s.tcp' % n, 320, 180, '#ffffff40', nice(n), 20, edge='#ffffff80')
    box('ui/scene/h/%s.tcp' % n, 180, 320, '#ffffff40', nice(n), 20, edge='#ffffff80')
box('ui/scene/flick/log.tcp', 120, 120, '#00000080', 'Log', 20, radius=60)
box('ui/scene/flick/scene.tcp', 120, 120, '#00000080', 'Scene', 20, radius=60)
run('sys/text/bg.tcp', ['-size', '568x230', 'xc:#000000a0'])
run('sys/text/icon.tcp', ['-size', '16x16', 'xc:none', '-fill', '#ffe9a8', '-draw', 'polygon 2,4 14,4 8,13'])
run('ui/top/bg.tcp', ['-size', '568x36', 'xc:#0d1a33d0'])
run('ui/bottom/bg.tcp', ['-size', '568x56', 'xc:#0d1a33d0'])
control('ui/menu/', 140, 44, [(n, nice(n)) for n in ('skip', 'auto', 'config', 'history', 'hide', 'save', 'load')] + [('skip_ltd', 'Skip read')])
control('ui/menu2/', 140, 44, [(n, nice(n)) for n in ('skip', 'auto', 'config', 'history', 'hide', 'save', 'load')] + [('skip_ltd', 'Skip read')])
control('ui/bottom/main/', 100, 40, [('back', 'Back')])
control('ui/bottom/sub/', 100, 40, [('reset', 'Reset'), ('config_ex', 'More'), ('history', 'History'), ('load', 'Load')])
box('ui/tips/base.tcp', 48, 48, BASE)
box('ui/tips/press.tcp', 48, 48, PRESS)
label('ui/tips/icon.tcp', 48, 48, 'Tips', 12)

# ---- settings
control('ui/tab/category/', 76, 36, [('text', 'Text'), ('sound', 'Sound'), ('ui', 'Input'), ('other', 'Other')], True)
control('ui/tab/help/', 100, 36, [('main', 'Reading'), ('load', 'Saving'), ('config', 'Settings')], True)
control('ui/tab/page/', 36, 36, [], True, skin=False)
for i in range(1, 11):
    label('ui/tab/page/icon_%02d.tcp' % i, 36, 36, str(i), 14)
control('ui/config/', 300, 40, [('sound_master_volume', 'Master volume'), ('sound_bgm_volume', 'BGM volume'),
                                 ('sound_se_volume', 'SE volume')] + [(n, nice(n)) for n in (
    'text_speed', 'text_auto_speed', 'text_bg_alpha', 'text_skip_all', 'sound_mute',
    'ui_touch_type', 'ui_help', 'ui_reverse', 'ui_orientation',
    'other_chara_visible', 'other_vibrate', 'other_confirm', 'other_init', 'ex_quick_boot', 'ex_mute_on_manner',
    'ex_save_type', 'ex_skip_speed', 'ex_skip_on_press', 'ex_auto_skip_ltd', 'ex_skip_keep', 'ex_auto_keep',
    'ex_auto_icon_visible', 'ex_touch_skip', 'ex_volume_key', 'ex_menu_key')], gravity='east', offset='+12+0')
# labels sit right: a row's gauge, check or value image is drawn at its left end, so a gauge row's label is short;
# 'Ex ...' = the More settings page
box('ui/config/check/0.tcp', 40, 40, DISABLE, 'Off', 12)
box('ui/config/check/1.tcp', 40, 40, SELECT, 'On', 12)
for i in range(6):
    run('ui/config/gauge/%d.tcp' % i, ['-size', '120x24', 'xc:#202020', '-fill', SELECT, '-draw',
                                       'rectangle 0,0 %d,23' % (i * 24 - 1 if i else -1)] + text_args(str(i), 14))
for pre, n in (('ui_touch_type_', 4), ('ui_orientation_', 2), ('ex_skip_speed_', 2), ('ex_auto_skip_ltd_', 2),
               ('ex_volume_key_', 3), ('ex_menu_key_', 5)):
    for i in range(n + 1):
        box('ui/config/%s%s%d.tcp' % (SKIN, pre, i), 120, 24, '#202020', '%s %d' % (nice(pre.strip('_')).split()[-1], i), 12, radius=3)

# ---- dialogs, help, load, album
run('ui/dialog/bg.tcp', ['-size', '320x320', 'xc:none', '-fill', '#0d1a33e0', '-stroke', EDGE, '-strokewidth', '2',
                         '-draw', 'roundrectangle 1,1 318,318 10,10'])
run('ui/dialog/bg2.tcp', ['-size', '320x320', 'xc:none', '-fill', '#14331ae0', '-stroke', EDGE, '-strokewidth', '2',
                          '-draw', 'roundrectangle 1,1 318,318 10,10'])
for n, c, w in (('info', '#3a7bd5', 'i'), ('alert', '#d53a3a', '!'), ('confirm', '#d5a13a', '?'), ('tips', SELECT, 'T')):
    box('ui/dialog/icon/%s.tcp' % n, 32, 32, c, w, 18, radius=16)
control('ui/dialog/button/', 100, 40, [(n, nice(n)) for n in ('ok', 'cancel', 'yes', 'no', 'next', 'prev')])
for n in ('touch_type_0', 'touch_type_1', 'touch_type_2', 'touch_type_3', 'help_main_next', 'help_main_select',
          'help_main_utility_0', 'help_main_utility_2', 'help_load_quit', 'help_load_save_0', 'help_load_save_1',
          'help_load_save_2', 'help_load_history_0', 'help_load_history_1', 'help_config_about',
          'help_config_change_0', 'help_config_change_1', 'help_config_change_2', 'help_config_ex'):
    box('ui/dialog/image/%s%s.tcp' % (SKIN, n), 280, 160, '#33415c', nice(n), 14)
for n in ('touch_type_0', 'touch_type_1', 'touch_type_2', 'touch_type_1_0', 'touch_type_1_1', 'touch_type_2_0',
          'touch_type_2_1'):
    box('ui/dialog/image2/%s%s.tcp' % (SKIN, n), 280, 160, '#3c335c', nice(n), 14)
control('ui/help/', 280, 44, [('main_next', 'Reading on'), ('main_select', 'Choices'), ('main_utility', 'Handy tools'),
                              ('load_quit', 'Quitting'), ('load_save', 'Bookmarks'), ('load_history', 'Choice history'),
                              ('config_about', 'About settings'), ('config_change', 'Changing settings'),
                              ('config_ex', 'More settings')])
box('ui/load/base.tcp', 300, 64, BASE)
box('ui/load/press.tcp', 300, 64, PRESS)
box('ui/load/disable.tcp', 300, 64, DISABLE, edge='#8a8a8a')
box('ui/load/base_new.tcp', 300, 64, '#1f7a7a', 'New')
box('ui/load/press_new.tcp', 300, 64, '#d4b000', 'New')
box('ui/load/icon_empty.tcp', 60, 60, '#202020', 'Empty', 11, radius=2)
run('ui/load/thumb.tcp', ['-size', '60x60', 'xc:none', '-fill', 'none', '-stroke', EDGE, '-strokewidth', '2',
                          '-draw', 'rectangle 1,1 58,58'])
box('ui/gallery/base.tcp', 76, 76, 'none')  # a frame: the thumbnail shows through
box('ui/gallery/press.tcp', 76, 76, PRESS)
box('ui/gallery/disable.tcp', 76, 76, DISABLE, 'Locked', 11, edge='#8a8a8a')
box('ui/empty.tcp', 76, 76, '#20202080', edge='#404040')

# ---- story
plate('bg/room.tcj', 568, 568, '#8a6b4f', 'rectangle 204,120 364,300', 'room', 18, 'south', '+0+20')
plate('bg/garden.tcj', 568, 568, '#3f6e3a', 'circle 284,260 284,380', 'garden', 18, 'south', '+0+20')
plate('bg/night.tcj', 568, 568, '#131c3a', 'circle 380,160 380,210', 'night', 18, 'south', '+0+20')
for n, c, w in (('aoi', '#d9739b', 'Aoi'), ('aoi_smile', '#f0a3c0', 'Aoi :)'), ('ren', '#4fa3a5', 'Ren')):
    box('chara/%s.tcp' % n, 200, 420, c, w, 24, edge='#ffffff', radius=60)
run('fx/rain.tcp', ['-size', '568x568', 'xc:#6fa8dc40'] + text_args('rain', 18, gravity='north', offset='+0+20'))
plate('cg/stars.tcj', 568, 568, '#0b1030', 'polygon 284,150 314,250 414,250 334,310 364,410 284,350 204,410 234,310 154,250 254,250', 'stars', 18, 'south', '+0+20')
plate('cg/stars_2.tcj', 568, 568, '#2b0b30', 'polygon 284,150 314,250 414,250 334,310 364,410 284,350 204,410 234,310 154,250 254,250', 'stars 2', 18, 'south', '+0+20')
plate('res/@tmb/cg/stars.tcj', 72, 72, '#0b1030', 'polygon 36,12 42,30 60,30 46,41 51,59 36,48 21,59 26,41 12,30 30,30')
plate('res/@tmb/bg/room.tcj', 72, 72, '#8a6b4f', 'rectangle 26,14 46,38')
for i in range(4):
    r = 8 + i * 7
    run('res/anime/sparkle/%d.tcp' % i, ['-size', '64x64', 'xc:none', '-fill', '#ffe9a8c0', '-draw',
                                         'circle 32,32 %d,32' % (32 + r)])
control('res/@sel/door/', 140, 100, [('stars', 'Stars'), ('bonus', 'Bonus')])
run('res/@credit/filter.tcp', ['-size', '568x568', 'xc:#00000080'])
run('res/@credit/frame.tcp', ['-size', '568x568', 'xc:none', '-fill', 'none', '-stroke', '#ffe9a8', '-strokewidth', '4',
                              '-draw', 'rectangle 10,10 557,557'])
for n, w in (('staff', 'Story: the content team'), ('thanks', 'Thank you for playing'), ('end', 'The End')):
    label('res/@credit/%s%s.tcp' % (SKIN, n), 300, 120, w, 20)

print(len(made), 'images')
