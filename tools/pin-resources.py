#!/usr/bin/env python3
"""Writes src/main/res/values/public.xml: pins every resource that exists (in src/main/res or an
unpacked AAR under target/aars) to the id that a ResourceIds.java of the project gives its name,
so that the numeric ids in the code keep their values. Run it after adding resources (and a build)."""
import glob, os, re, sys

base = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
holders = ['src/main/java/jp/telrolix/vplayer/free/ResourceIds.java',
           'src/main/java/jp/co/zenneno/videoplayerlib/ResourceIds.java']
# Debian's aapt (v1) must give attr the first type id, so anim (0x01) and attr (0x03) are not pinned.
kinds = {'Bool': 'bool', 'Color': 'color', 'Dimen': 'dimen', 'Drawable': 'drawable',
         'Font': 'font', 'Id': 'id', 'View': 'id', 'Integer': 'integer', 'Layout': 'layout', 'Mipmap': 'mipmap',
         'Plurals': 'plurals', 'Raw': 'raw', 'String': 'string', 'Style': 'style', 'Xml': 'xml'}

def wanted():
    pins = {}
    for h in holders:
        kind = None
        for line in open(os.path.join(base, h), encoding='utf-8'):
            m = re.search(r'static final class (\w+?)(?:Res|Ids)\b', line)
            if m:
                kind = kinds.get(m.group(1))
                continue
            m = re.search(r'public static int (\w+)\s*(?:/\*.*?\*/)?\s*=\s*(\d+);', line)
            if m and kind:
                pins.setdefault((kind, m.group(1)), int(m.group(2)))
    return pins

def existing():
    have = {}
    dirs = [os.path.join(base, 'src/main/res')] + glob.glob(os.path.join(base, 'target/aars/*/res'))
    for d in dirs:
        for f in glob.glob(os.path.join(d, '*/*')):
            folder, name = os.path.basename(os.path.dirname(f)), os.path.basename(f)
            kind = folder.split('-')[0]
            if kind == 'values':
                if name == 'public.xml':
                    continue
                text = open(f, encoding='utf-8', errors='replace').read()
                for t, n in re.findall(r'<(string|color|dimen|bool|integer|style|attr|plurals|string-array|integer-array|array)\s[^>]*?name="([^"]+)"', text):
                    t = {'string-array': 'array', 'integer-array': 'array'}.get(t, t)
                    have[(t, n.replace('.', '_'))] = n
                for t, n in re.findall(r'<item\s[^>]*?type="(\w+)"[^>]*?name="([^"]+)"', text) + \
                        [(b, a) for a, b in re.findall(r'<item\s[^>]*?name="([^"]+)"[^>]*?type="(\w+)"', text)]:
                    have[(t, n)] = n
            else:
                have[(kind, name.split('.')[0])] = name.split('.')[0]
                if kind == 'layout' or kind == 'menu':
                    for n in re.findall(r'@\+id/(\w+)', open(f, encoding='utf-8', errors='replace').read()):
                        have[('id', n)] = n
    return have

def main():
    pins, have = wanted(), existing()
    rows = sorted((v, k, have[(k, n)]) for (k, n), v in pins.items() if (k, n) in have)
    out = ['<?xml version="1.0" encoding="utf-8"?>',
           '<!-- Made by tools/pin-resources.py: the ids that ResourceIds gives, for the resources that exist. -->',
           '<resources>']
    # ids that only layouts declare are declared here too: aapt checks public ids before it reads layouts
    out += ['    <item type="id" name="%s" />' % n for v, k, n in rows if k == 'id']
    out += ['    <public type="%s" name="%s" id="0x%08x" />' % (k, n, v) for v, k, n in rows]
    out.append('</resources>')
    with open(os.path.join(base, 'src/main/res/values/public.xml'), 'w', encoding='utf-8') as f:
        f.write('\n'.join(out) + '\n')
    print('pinned', len(rows), 'of', len(pins))

if __name__ == '__main__':
    main()
