#!/usr/bin/env python3
"""Copies src/main/res to target/res and pins every resource it defines to the id that the
first commit's R.java gives it (values/public.xml), so that R.java stays the R that is compiled."""
import os, re, shutil, sys

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
R_JAVA = os.path.join(ROOT, 'src/main/java/net/jalnero/junos/pulse_samsung_newsig/android/R.java')
SRC = os.path.join(ROOT, 'src/main/res')
OUT = os.path.join(ROOT, 'target/res')

def r_ids():
    ids, kind = {}, None
    for line in open(R_JAVA, encoding='utf-8'):
        m = re.match(r'\s*public static final class (\w+)', line)
        if m:
            kind = m.group(1)
            continue
        m = re.match(r'\s*public static final int (\w+)\s*=\s*(-?\d+|0x[0-9a-fA-F]+);', line)
        if m and kind:
            ids[(kind, m.group(1))] = int(m.group(2), 0) & 0xffffffff
    return ids

VALUE_TAGS = {'string': 'string', 'bool': 'bool', 'color': 'color', 'dimen': 'dimen',
              'string-array': 'array', 'integer-array': 'array', 'array': 'array',
              'plurals': 'plurals', 'style': 'style', 'attr': 'attr', 'integer': 'integer'}

def defined():
    found, new_ids = set(), set()
    for d in sorted(os.listdir(SRC)):
        kind = d.split('-')[0]
        for f in sorted(os.listdir(os.path.join(SRC, d))):
            path = os.path.join(SRC, d, f)
            text = open(path, encoding='utf-8', errors='replace').read() if f.endswith('.xml') else ''
            if kind == 'values':
                for tag, name in re.findall(r'<([\w-]+)\s[^>]*?name="([^"]+)"', text):
                    if tag in VALUE_TAGS:
                        found.add((VALUE_TAGS[tag], name))
                    elif tag == 'item':
                        m = re.search(r'<item\s[^>]*?type="(\w+)"[^>]*name="%s"|<item\s[^>]*name="%s"[^>]*type="(\w+)"'
                                      % (re.escape(name), re.escape(name)), text)
                        if m:
                            found.add((m.group(1) or m.group(2), name))
            else:
                found.add((kind, os.path.splitext(f)[0].split('.')[0]))
            new_ids.update(re.findall(r'@\+id/(\w+)', text))
    return found, new_ids

def main():
    ids = r_ids()
    if os.path.isdir(OUT):
        shutil.rmtree(OUT)
    shutil.copytree(SRC, OUT)
    found, new_ids = defined()
    # aapt reads public.xml before the layouts, so each @+id is declared as a value too.
    new_ids -= {name for kind, name in found if kind == 'id'}
    with open(os.path.join(OUT, 'values', 'generated_ids.xml'), 'w', encoding='utf-8') as f:
        f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n%s\n</resources>\n'
                % '\n'.join('  <item type="id" name="%s"/>' % n for n in sorted(new_ids)))
    found |= {('id', n) for n in new_ids}
    lines, missing = [], []
    for kind, name in sorted(found):
        # R names a style such as Theme.Dark Theme_Dark
        if (kind, name.replace('.', '_')) in ids:
            lines.append('  <public type="%s" name="%s" id="0x%08x"/>' % (kind, name, ids[(kind, name.replace('.', '_'))]))
        else:
            missing.append('%s/%s' % (kind, name))
    if missing:
        sys.exit('resources not in R.java, so left unpinned: ' + ', '.join(missing))
    with open(os.path.join(OUT, 'values', 'public.xml'), 'w', encoding='utf-8') as f:
        f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n%s\n</resources>\n' % '\n'.join(lines))

main()
