#!/usr/bin/env python3
"""Android part of the Maven build (no Android SDK here).

1. target/src: links to src/main/java minus the pom's build.excludes (globs: * within a folder, ** across;
   a later !pattern keeps a file again).
2. Each AAR dependency (target/aars.txt): classes.jar and libs/*.jar into target/classes, res/ copied with the
   rewrites Debian's aapt v1 needs.
3. aapt: src/main/res with the libraries' res into target/resources.ap_, R.txt into target/r.
4. R classes into target/generated-sources/r: every symbol for the app's packages, each library's own symbols
   for its package, all with the app's values.
5. target/classes/com/android/tools/test_config.properties for Robolectric.
Usage: prepare.py BASEDIR "EXCLUDE-GLOBS"
"""
import os, re, shutil, subprocess, sys, zipfile, xml.etree.ElementTree as ET

BASE = sys.argv[1]
EXCLUDES = sys.argv[2].split() if len(sys.argv) > 2 else []
TARGET = os.path.join(BASE, 'target')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
APP_PACKAGE = 'com.velnonex.smartdict'
APP_R_PACKAGES = [APP_PACKAGE, APP_PACKAGE + '.baselib']
M2 = os.path.expanduser('~/.m2/repository')


def run(cmd):
    r = subprocess.run(cmd, capture_output=True, text=True)
    if r.returncode:
        sys.exit('failed: %s\n%s%s' % (' '.join(cmd), r.stdout, r.stderr))
    return r.stdout


def glob_regex(glob):
    return re.compile(''.join('.*' if t == '**' else '[^/]*' if t == '*' else t if t.startswith('[') else
                              re.escape(t) for t in re.split(r'(\*\*|\*|\[[^]]*\])', glob)) + '$')


EXCLUDE_RULES = [(g.startswith('!'), glob_regex(g.lstrip('!'))) for g in EXCLUDES]


def excluded(rel):
    """The last matching pattern decides; a pattern starting with ! keeps the file."""
    out = False
    for keep, rx in EXCLUDE_RULES:
        if rx.match(rel):
            out = not keep
    return out


def link_sources():
    src, dst = os.path.join(BASE, 'src/main/java'), os.path.join(TARGET, 'src')
    shutil.rmtree(dst, ignore_errors=True)
    for root, _, files in os.walk(src):
        for f in files:
            rel = os.path.relpath(os.path.join(root, f), src)
            if excluded(rel):
                continue
            os.makedirs(os.path.join(dst, os.path.dirname(rel)), exist_ok=True)
            os.symlink(os.path.join(root, f), os.path.join(dst, rel))


def pom_deps(aar):
    """artifactIds this AAR's POM depends on (for ordering res overlays: dependents first)."""
    pom = aar[:-4] + '.pom'
    if not os.path.exists(pom):
        return set()
    text = open(pom, encoding='utf-8').read()
    return set(re.findall(r'<artifactId>([^<]+)</artifactId>', text.split('<dependencies>', 1)[-1])) \
        if '<dependencies>' in text else set()


def order_aars(aars):
    names = {os.path.basename(os.path.dirname(os.path.dirname(a))): a for a in aars}
    deps = {n: pom_deps(a) & set(names) - {n} for n, a in names.items()}
    out, seen = [], set()

    def visit(n):  # post-order: dependencies first, reversed below
        if n in seen:
            return
        seen.add(n)
        for d in sorted(deps[n]):
            visit(d)
        out.append(n)
    for n in sorted(names):
        visit(n)
    return [names[n] for n in reversed(out)]


ID_TAG = re.compile(r'<id\s+name="([^"]+)"\s*(/>|>\s*</id>)')
PERCENT_DIMEN = re.compile(r'<dimen\s+name="([^"]+)"\s*>([^<]*%)</dimen>')
MACRO_DEF = re.compile(r'<macro\s+name="([^"]+)"\s*>([^<]*)</macro>\s*')


def fix_values(text, macros):
    text = ID_TAG.sub(r'<item type="id" name="\1"/>', text)
    text = PERCENT_DIMEN.sub(r'<item type="dimen" name="\1" format="fraction">\2</item>', text)
    text = MACRO_DEF.sub('', text)
    if '<declare-styleable' in text:
        def styleable(m):
            seen, lines = set(), []
            for line in m.group(0).split('\n'):
                a = re.search(r'<attr\b[^>]*\bname="([^"]+)"', line)
                if a and a.group(1) in seen and line.rstrip().endswith('/>'):
                    continue
                if a:
                    seen.add(a.group(1))
                    if a.group(1).startswith('android:'):
                        line = re.sub(r'\s+format="[^"]*"', '', line)
                lines.append(line)
            return '\n'.join(lines)
        text = re.sub(r'<declare-styleable.*?</declare-styleable>', styleable, text, flags=re.S)
    return text


def copy_res(src, dst, macros):
    for root, _, files in os.walk(src):
        for f in files:
            s = os.path.join(root, f)
            d = os.path.join(dst, os.path.relpath(s, src))
            os.makedirs(os.path.dirname(d), exist_ok=True)
            if not f.endswith('.xml'):
                shutil.copyfile(s, d)
                continue
            text = open(s, encoding='utf-8').read()
            for name, value in macros.items():
                text = text.replace('@macro/' + name, value)
            if os.path.basename(root).startswith('values'):
                text = fix_values(text, macros)
            else:
                text = text.replace('"@id/', '"@+id/')
            open(d, 'w', encoding='utf-8').write(text)


def unpack_aars():
    aars = [a for a in open(os.path.join(TARGET, 'aars.txt')).read().strip().split(os.pathsep) if a]
    classes = os.path.join(TARGET, 'classes')
    os.makedirs(classes, exist_ok=True)
    libs = []
    for aar in order_aars(aars):
        name = os.path.basename(aar)[:-4]
        out = os.path.join(TARGET, 'aars', name)
        stamp = os.path.join(out, '.done')
        if not os.path.exists(stamp):
            shutil.rmtree(out, ignore_errors=True)
            with zipfile.ZipFile(aar) as z:
                z.extractall(os.path.join(out, 'raw'))
            raw = os.path.join(out, 'raw')
            macros = {}
            for root, _, files in os.walk(os.path.join(raw, 'res')):
                for f in files:
                    if f.endswith('.xml') and os.path.basename(root).startswith('values'):
                        macros.update(MACRO_DEF.findall(open(os.path.join(root, f), encoding='utf-8').read()))
            if os.path.isdir(os.path.join(raw, 'res')):
                copy_res(os.path.join(raw, 'res'), os.path.join(out, 'res'), macros)
            open(stamp, 'w').close()
        raw = os.path.join(out, 'raw')
        jars = [os.path.join(raw, 'classes.jar')] + [os.path.join(raw, 'libs', j) for j in
                                                     sorted(os.listdir(os.path.join(raw, 'libs')))
                                                     if j.endswith('.jar')] if os.path.isdir(
            os.path.join(raw, 'libs')) else [os.path.join(raw, 'classes.jar')]
        for jar in jars:
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as z:
                    z.extractall(classes, [n for n in z.namelist() if not n.startswith('META-INF/MANIFEST')])
        package = ET.parse(os.path.join(raw, 'AndroidManifest.xml')).getroot().get('package')
        libs.append((package, os.path.join(out, 'res'), os.path.join(raw, 'R.txt')))
    return libs


def android_all_ids(kind):
    jar = os.path.join(M2, 'org/robolectric/android-all/15-robolectric-14663667-2/'
                           'android-all-15-robolectric-14663667-2.jar')
    text = run(['javap', '-constants', '-cp', jar, 'android.R$' + kind])
    return dict(re.findall(r'public static final int (\w+) = (-?\d+);', text))


def framework_extra(libs):
    """A small 'android' package with the framework names newer than API 29 that library res use."""
    known = set(re.findall(r'spec resource 0x[0-9a-f]+ android:(\w+/\w+)',
                           run(['aapt', 'dump', 'resources', FRAMEWORK])))
    used = set()
    for _, res, _ in libs:
        for root, _, files in os.walk(res):
            for f in files:
                if f.endswith('.xml'):
                    text = open(os.path.join(root, f), encoding='utf-8').read()
                    used.update('attr/' + n for n in re.findall(r'(?:name="|\?)android:(?:attr/)?(\w+)"', text))
                    used.update('attr/' + n for n in re.findall(r'\sandroid:(\w+)=', text))
                    used.update(t + '/' + n for t, n in re.findall(r'[@?]android:(\w+)/(\w+)', text))
    missing = sorted(u for u in used - known if u.split('/')[0] in ('attr', 'color', 'dimen', 'style'))
    out = os.path.join(TARGET, 'android-extra')
    shutil.rmtree(out, ignore_errors=True)
    os.makedirs(os.path.join(out, 'res/values'))
    open(os.path.join(out, 'AndroidManifest.xml'), 'w').write(
        '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n')
    defs, public, ids = [], [], {}
    for entry in missing:
        kind, name = entry.split('/')
        if kind not in ids:
            ids[kind] = android_all_ids(kind)
        if name not in ids[kind]:
            continue
        value = int(ids[kind][name]) & 0xffffffff
        defs.append({'attr': '<attr name="%s" format="reference|color|float|dimension|integer|boolean|string"/>',
                     'color': '<color name="%s">#ff000000</color>', 'dimen': '<dimen name="%s">0dp</dimen>',
                     'style': '<style name="%s"/>'}[kind] % name)
        public.append('<public type="%s" name="%s" id="0x%08x"/>' % (kind, name, value))
    open(os.path.join(out, 'res/values/values.xml'), 'w').write(
        '<resources>\n%s\n</resources>\n' % '\n'.join(defs))
    open(os.path.join(out, 'res/values/public.xml'), 'w').write(
        '<resources>\n%s\n</resources>\n' % '\n'.join(public))
    apk = os.path.join(out, 'android-extra.apk')
    run(['aapt', 'package', '-f', '-x', '-M', os.path.join(out, 'AndroidManifest.xml'),
         '-S', os.path.join(out, 'res'), '-F', apk])
    return apk


def write_r(package, symbols, only=None):
    classes = {}
    for kind, typ, name, value in symbols:
        if only is not None and (typ, name) not in only:
            continue
        classes.setdefault(typ, []).append((kind, name, value))
    d = os.path.join(TARGET, 'generated-sources/r', *package.split('.'))
    os.makedirs(d, exist_ok=True)
    with open(os.path.join(d, 'R.java'), 'w') as f:
        f.write('package %s;\n\npublic final class R {\n' % package)
        for typ in sorted(classes):
            f.write('  public static final class %s {\n' % typ)
            for kind, name, value in classes[typ]:
                if kind == 'int[]':
                    f.write('    public static final int[] %s = %s;\n' % (name, value))
                else:
                    f.write('    public static final int %s = %s;\n' % (name, value))
            f.write('  }\n')
        f.write('}\n')


def read_rtxt(path):
    out = []
    if os.path.exists(path):
        for line in open(path):
            parts = line.strip().split(' ', 3)
            if len(parts) == 4:
                out.append(tuple(parts))
    return out


def resources(libs):
    manifest = os.path.join(BASE, 'src/main/AndroidManifest.xml')
    rdir = os.path.join(TARGET, 'r')
    os.makedirs(rdir, exist_ok=True)
    apk = os.path.join(TARGET, 'resources.ap_')
    cmd = ['aapt', 'package', '-f', '--auto-add-overlay', '--no-crunch', '-m', '-J', os.path.join(rdir, 'gen'),
           '--output-text-symbols', rdir, '-M', manifest, '-I', FRAMEWORK, '-I', framework_extra(libs), '-F', apk]
    os.makedirs(os.path.join(rdir, 'gen'), exist_ok=True)
    res = os.path.join(BASE, 'src/main/res')
    if os.path.isdir(res):
        cmd += ['-S', res]
    cmd += [a for _, r, _ in libs if os.path.isdir(r) for a in ('-S', r)]
    assets = os.path.join(BASE, 'src/main/assets')
    if os.path.isdir(assets):
        cmd += ['-A', assets]
    run(cmd)
    symbols = read_rtxt(os.path.join(rdir, 'R.txt'))
    shutil.rmtree(os.path.join(TARGET, 'generated-sources/r'), ignore_errors=True)
    for package in APP_R_PACKAGES:
        write_r(package, symbols)
    by_package = {}
    for package, _, rtxt in libs:
        by_package.setdefault(package, set()).update((t, n) for _, t, n, _ in read_rtxt(rtxt))
    for package, only in by_package.items():
        if package not in APP_R_PACKAGES:
            write_r(package, symbols, only)
    cfg = os.path.join(TARGET, 'classes/com/android/tools')
    os.makedirs(cfg, exist_ok=True)
    with open(os.path.join(cfg, 'test_config.properties'), 'w') as f:
        f.write('android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n'
                % (manifest, apk, APP_PACKAGE))


link_sources()
resources(unpack_aars())
