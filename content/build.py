#!/usr/bin/env python3
"""Builds the sample game's databases from their SQL source:
content/dic.sql -> src/main/assets/db/dic_0.tmp, content/scr.sql -> src/main/assets/db/scr_0.tmp
(plain SQLite, one chunk each). Run: python3 content/build.py"""
import os
import sqlite3

here = os.path.dirname(os.path.abspath(__file__))
out = os.path.join(here, '..', 'src', 'main', 'assets', 'db')
os.makedirs(out, exist_ok=True)
for name in ('dic', 'scr'):
    target = os.path.join(out, name + '_0.tmp')
    if os.path.exists(target):
        os.remove(target)
    db = sqlite3.connect(target)
    with open(os.path.join(here, name + '.sql'), encoding='utf-8') as f:
        db.executescript(f.read())
    db.commit()
    db.execute('VACUUM')
    db.close()
    print(target)
