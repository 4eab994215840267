"""Resource helpers for build/android.sh (aapt 1).

fix DIR            rewrites library resources that aapt 1 rejects (see ../shared build notes)
pin R.java RES OUT writes OUT/values/public.xml keeping R.java's ids for the resources RES holds,
                   and every R.java id as an id item
check R.java R.txt fails when a pinned id differs from aapt's R.txt
args RES           fails when a translated string has other format arguments than values/ gives it
"""
import os
import re
import sys
import xml.etree.ElementTree as ET

R_LINE = re.compile(r'public static (?:final )?int (\w+) = (0x[0-9a-fA-F]+);')
VALUE_TAG = re.compile(r'<(string-array|integer-array|string|color|bool|dimen|style|plurals|array|integer|item)\b([^>]*)>')
NAME = re.compile(r'\bname="([^"]+)"')
TYPE = re.compile(r'\btype="([^"]+)"')


def read_r(path):
    out, kind = [], None
    for line in open(path, encoding='utf-8'):
        m = re.search(r'class (\w+) \{', line)
        if m and m.group(1) != 'R':
            kind = m.group(1)
            continue
        m = R_LINE.search(line)
        if m and kind:
            name = m.group(1).replace('_', '.') if kind == 'style' else m.group(1)
            out.append((kind, name, int(m.group(2), 16)))
    return out


def app_resources(res):
    have = set()
    for folder in os.listdir(res):
        base = folder.split('-')[0]
        for f in os.listdir(os.path.join(res, folder)):
            p = os.path.join(res, folder, f)
            if base != 'values':
                have.add((base, f.split('.')[0]))
                continue
            for tag, attrs in VALUE_TAG.findall(open(p, encoding='utf-8').read()):
                n = NAME.search(attrs)
                if not n:
                    continue
                if tag == 'item':
                    t = TYPE.search(attrs)
                    if t:
                        have.add((t.group(1), n.group(1)))
                elif tag.endswith('array'):
                    have.add(('array', n.group(1)))
                else:
                    have.add((tag, n.group(1)))
    return have


def pin(rjava, res, out):
    have = app_resources(res)
    lines = []
    for kind, name, rid in read_r(rjava):
        if kind == 'id':
            lines.append('  <item type="id" name="%s"/>' % name)
        elif (kind, name) not in have:
            continue
        lines.append('  <public type="%s" name="%s" id="0x%08x"/>' % (kind, name, rid))
    os.makedirs(os.path.join(out, 'values'), exist_ok=True)
    with open(os.path.join(out, 'values', 'public.xml'), 'w', encoding='utf-8') as f:
        f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n%s\n</resources>\n' % '\n'.join(lines))


def check(rjava, rtxt):
    got = {}
    for line in open(rtxt, encoding='utf-8'):
        parts = line.split()
        if len(parts) == 4 and parts[0] == 'int':
            got[(parts[1], parts[2])] = int(parts[3], 16)
    bad = missing = 0
    for kind, name, rid in read_r(rjava):
        key = (kind, name.replace('.', '_'))
        if key not in got:
            missing += 1
        elif got[key] != rid:
            bad += 1
            print('R.java %s.%s = 0x%08x but aapt gave 0x%08x' % (kind, name, rid, got[key]), file=sys.stderr)
    if missing:
        print('res.py: %d names of R.java have no resource (unused by the code)' % missing)
    if bad:
        sys.exit('res.py: %d ids differ from R.java' % bad)


FORMAT = re.compile(r'%(?:\d+\$)?[-#+ 0,(]*\d*(?:\.\d+)?[a-zA-Z%]')


def texts(folder):
    """name -> the format arguments of each text (a string, each plural quantity, each array item)."""
    out = {}
    for f in sorted(os.listdir(folder)):
        if f.endswith('.xml'):
            for e in ET.parse(os.path.join(folder, f)).getroot():
                items = [e] if e.tag == 'string' else list(e)
                out[e.get('name')] = [sorted(a for a in FORMAT.findall(''.join(i.itertext())) if a != '%%') for i in items]
    return out


def args(res):
    """A translated text must have the arguments of its English string, or of one of its English quantities."""
    english = texts(os.path.join(res, 'values'))
    bad = []
    for folder in sorted(os.listdir(res)):
        if not folder.startswith('values-') or not os.path.exists(os.path.join(res, folder, 'strings.xml')):
            continue
        for name, got in texts(os.path.join(res, folder)).items():
            want = english.get(name)
            if want is None or any(g not in want for g in got):
                bad.append('%s/%s: %s, English %s' % (folder, name, got, want))
    for b in bad:
        print('res.py: format arguments differ: ' + b, file=sys.stderr)
    if bad:
        sys.exit(1)


def fix(root):
    macros = {}
    files = []
    for d, _, fs in os.walk(root):
        files += [os.path.join(d, f) for f in fs if f.endswith('.xml')]
    for p in files:
        for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', open(p, encoding='utf-8').read()):
            macros[name] = value.strip()
    for p in files:
        text = open(p, encoding='utf-8').read()
        new = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', text)
        new = re.sub(r'@macro/([\w.]+)', lambda m: macros.get(m.group(1), m.group(0)), new)
        if os.path.basename(os.path.dirname(p)).startswith('values'):
            new = re.sub(r'<id name=', '<item type="id" name=', new)
            new = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>',
                         r'<item type="dimen" format="fraction" name="\1">\2</item>', new)
            new = re.sub(r'<attr name="(android:\w+)" format="[^"]*"', r'<attr name="\1"', new)
            new = re.sub(r'<attr format="[^"]*" name="(android:\w+)"', r'<attr name="\1"', new)
        else:
            new = new.replace('"@id/', '"@+id/')
        if new != text:
            open(p, 'w', encoding='utf-8').write(new)


if __name__ == '__main__':
    cmd = sys.argv[1]
    if cmd == 'fix':
        fix(sys.argv[2])
    elif cmd == 'pin':
        pin(*sys.argv[2:5])
    elif cmd == 'check':
        check(*sys.argv[2:4])
    elif cmd == 'args':
        args(sys.argv[2])
