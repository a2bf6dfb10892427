#!/usr/bin/env python3
"""Pins every resource under src/main/res that the committed R.java names to its R.java id.

Writes src/main/res/values/public.xml (aapt 1 keeps the given ids) and values/ids.xml, which
defines each pinned view id that the layouts use, as aapt asks. Run it after adding resources:
    python3 tools/pin_resources.py
"""
import os, re, sys

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
RES = os.path.join(ROOT, 'src/main/res')
R_JAVA = os.path.join(ROOT, 'src/main/java/com/syrivo/jump/R.java')

def r_ids():
    ids, kind = {}, None
    for line in open(R_JAVA, encoding='utf-8'):
        m = re.search(r'static final class (\w+)', line)
        if m:
            kind = m.group(1)
        m = re.search(r'static final int (\w+)=(0x[0-9a-f]+);', line)
        if m and kind != 'styleable':
            ids[(kind, m.group(1))] = m.group(2)
    return ids

def defined():
    found, view_ids = set(), set()
    for folder in sorted(os.listdir(RES)):
        kind = folder.split('-')[0]
        for name in sorted(os.listdir(os.path.join(RES, folder))):
            path = os.path.join(RES, folder, name)
            text = open(path, encoding='utf-8', errors='ignore').read() if name.endswith('.xml') else ''
            if kind == 'values':
                if name in ('public.xml', 'ids.xml'):
                    continue
                for tag, res_name in re.findall(r'<(string-array|array|string|color|dimen|style|attr)\s[^>]*?name="([^"]+)"', text):
                    kind_of = {'string-array': 'array', 'array': 'array'}.get(tag, tag)
                    found.add((kind_of, res_name.replace('.', '_'), res_name))
                for res_type, res_name in re.findall(r'<item\s+type="(\w+)"\s+name="([^"]+)"', text):
                    found.add((res_type, res_name, res_name))
            else:
                found.add((kind, name.split('.')[0], name.split('.')[0]))
            view_ids.update(re.findall(r'@\+?id/(\w+)', text))
    return found, view_ids

def main():
    ids = r_ids()
    found, view_ids = defined()
    pinned_ids = sorted(i for i in view_ids if ('id', i) in ids)
    entries = [(kind, xml_name, ids[(kind, r_name)]) for kind, r_name, xml_name in found if (kind, r_name) in ids]
    entries += [('id', i, ids[('id', i)]) for i in pinned_ids]
    entries.sort(key=lambda e: e[2])
    with open(os.path.join(RES, 'values/public.xml'), 'w', encoding='utf-8') as out:
        out.write('<?xml version="1.0" encoding="utf-8"?>\n<!-- Written by tools/pin_resources.py: keeps R.java\'s ids. -->\n<resources>\n')
        for kind, name, value in entries:
            out.write('    <public type="%s" name="%s" id="%s"/>\n' % (kind, name, value))
        out.write('</resources>\n')
    with open(os.path.join(RES, 'values/ids.xml'), 'w', encoding='utf-8') as out:
        out.write('<?xml version="1.0" encoding="utf-8"?>\n<!-- Written by tools/pin_resources.py. -->\n<resources>\n')
        for i in pinned_ids:
            out.write('    <item type="id" name="%s"/>\n' % i)
        out.write('</resources>\n')
    print('pinned %d resources' % len(entries))

if __name__ == '__main__':
    sys.exit(main())
