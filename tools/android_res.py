#!/usr/bin/env python3
"""Stand-in for the Android Gradle plugin's AAR and resource steps, for a plain Maven build.

Run by Maven (exec-maven-plugin) at generate-sources, after dependency:build-classpath has
written the ordered list of dependency files to target/android/deps.txt.

1. unzips every AAR in that list into target/android/aars/<name>/
2. copies the AARs' classes.jar (and libs/*.jar) class files into target/classes, so that
   kotlinc, javac and surefire see them (Maven itself puts no AAR on a class path)
3. copies the app's res/ and the AARs' res/ into target/android/res/, rewritten so that Debian's
   aapt 1 (Android 10, framework-res of API 29) accepts it:
     - drops resource folders qualified -v30 and higher
     - <macro> (aapt2 only): inlined at each @macro/ reference, then dropped
     - <id name=".."/> -> <item type="id" name=".."/>
     - <dimen>30%</dimen> -> <item type="dimen">30%</item>
     - every @+id/ declared up front in a values file (aapt 1 rejects forward @id/ references)
     - format="..." on <attr name="android:x"> (redeclares a framework attr): dropped
     - <attr name="android:x"/> for an attr that API 29 lacks (e.g. lStar) -> a private attr
       named android_x, so R.styleable.Foo_android_x still exists for the library's classes
     - <item name="android:x"> and android:x="..." for such attrs: dropped
     - inline <aapt:attr> resources (aapt2 only): moved out to files of their own
     - the app's res/navigation (aapt 1 has no such folder) -> res/xml
   - public.xml derived from the committed app R.java pins every app resource that exists to the
     id that R.java gives it (R.java is compiled as it stands; the R.java aapt writes for the app is not)
4. runs aapt package: app res first (wins), then libraries in Maven's resolution order, with
   --auto-add-overlay, writing the app's R.java to target/generated-sources/aapt and the
   resource package to target/android/resources.ap_; then writes an R class for each library
   package with the symbols of its R.txt and the ids aapt gave them (what the Android Gradle
   plugin does; aapt's own --extra-packages would write the whole table into ~85 packages, ~200 MB)
5. writes com/android/tools/test_config.properties into target/test-classes for Robolectric
"""
import os, re, shutil, subprocess, sys, zipfile

BASE = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else '.')
T = os.path.join(BASE, 'target')
OUT = os.path.join(T, 'android')
FRAMEWORK = os.environ.get('ANDROID_FRAMEWORK_RES', '/usr/share/android-framework-res/framework-res.apk')
MANIFEST = os.path.join(BASE, 'src/main/AndroidManifest.xml')
APP_RES = os.path.join(BASE, 'src/main/res')
GEN = os.path.join(T, 'generated-sources', 'aapt')
CLASSES = os.path.join(T, 'classes')
TEST_CLASSES = os.path.join(T, 'test-classes')
MAX_API = 29  # what Debian's framework-res.apk knows


def log(*a):
    print('[android_res]', *a, flush=True)


def framework_attrs():
    out = subprocess.run(['aapt', 'dump', 'resources', FRAMEWORK], capture_output=True, text=True).stdout
    return set(re.findall(r'spec resource 0x0101[0-9a-f]{4} android:attr/(\w+)', out))


def unzip_aars(paths):
    aars = []
    for p in paths:
        if not p.endswith('.aar'):
            continue
        name = os.path.basename(p)[:-4]
        d = os.path.join(OUT, 'aars', name)
        stamp = os.path.join(d, '.unzipped')
        if not (os.path.exists(stamp) and os.path.getmtime(stamp) >= os.path.getmtime(p)):
            shutil.rmtree(d, ignore_errors=True)
            os.makedirs(d)
            with zipfile.ZipFile(p) as z:
                z.extractall(d)
            open(stamp, 'w').close()
        aars.append((name, d))
    return aars


def extract_classes(aars):
    os.makedirs(CLASSES, exist_ok=True)
    n = 0
    for name, d in aars:
        jars = [os.path.join(d, 'classes.jar')]
        libs = os.path.join(d, 'libs')
        if os.path.isdir(libs):
            jars += [os.path.join(libs, j) for j in sorted(os.listdir(libs)) if j.endswith('.jar')]
        for j in jars:
            if not os.path.exists(j):
                continue
            with zipfile.ZipFile(j) as z:
                for e in z.infolist():
                    if e.is_dir() or e.filename.upper() == 'META-INF/MANIFEST.MF':
                        continue
                    z.extract(e, CLASSES)
                    n += 1
    log('extracted %d class-path entries from %d AARs into target/classes' % (n, len(aars)))


VNN = re.compile(r'-v(\d+)(?=$|-)')


def too_new(folder):
    m = VNN.search(folder)
    return bool(m and int(m.group(1)) > MAX_API)


def collect_macros(aars):
    macros = {}
    for name, d in aars:
        res = os.path.join(d, 'res')
        if not os.path.isdir(res):
            continue
        for folder in os.listdir(res):
            if not folder.startswith('values'):
                continue
            for f in os.listdir(os.path.join(res, folder)):
                txt = open(os.path.join(res, folder, f), encoding='utf-8').read()
                for m in re.finditer(r'<macro name="([^"]+)">(.*?)</macro>', txt, re.S):
                    macros[m.group(1)] = m.group(2).strip()
    # macros may refer to other macros
    for _ in range(5):
        for k, v in list(macros.items()):
            macros[k] = re.sub(r'@macro/(\w+)', lambda m: macros.get(m.group(1), m.group(0)), v)
    return macros


def rewrite_values(txt, known, stats):
    txt = re.sub(r'\s*<macro name="[^"]+">.*?</macro>', '', txt, flags=re.S)
    # a fraction in a <dimen> (aapt 1 refuses it there, but takes it as <item type="dimen">)
    txt = re.sub(r'<dimen name="([^"]+)">\s*([-\d.]+%p?)\s*</dimen>', r'<item name="\1" type="dimen">\2</item>', txt)
    txt = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', txt)
    txt = re.sub(r'<id name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', txt)

    def attr(m):
        tag = m.group(0)
        nm = re.search(r'name="android:(\w+)"', tag).group(1)
        if nm in known:
            return re.sub(r'\s*format="[^"]*"', '', tag)  # no redeclaring framework attrs
        stats['attrs'] += 1
        tag = re.sub(r'\s*format="[^"]*"', '', tag).replace('name="android:%s"' % nm, 'name="android_%s"' % nm)
        return tag.replace('<attr', '<attr format="reference|string|color|dimension|float|integer|boolean|fraction"', 1)
    # <attr .../> (self-closing) that names an android: attr
    txt = re.sub(r'<attr\b[^>]*name="android:\w+"[^>]*/>', attr, txt)

    def item(m):
        nm = m.group(1)
        if nm in known:
            return m.group(0)
        stats['items'] += 1
        return ''
    txt = re.sub(r'\s*<item name="android:(\w+)"[^>]*>.*?</item>', item, txt, flags=re.S)
    txt = re.sub(r'\s*<item name="android:(\w+)"[^>]*/>', item, txt)
    return txt


def rewrite_xml(txt, known, stats):
    def attr(m):
        if m.group(1) in known:
            return m.group(0)
        stats['xmlattrs'] += 1
        return ''
    return re.sub(r'\s+android:(\w+)="[^"]*"', attr, txt)


def extract_inline(path, folder, base, txt, out_res, stats):
    """aapt2's <aapt:attr name="android:x"><elem/></aapt:attr>: put <elem/> in a file of its own."""
    if 'aapt:attr' not in txt:
        return txt
    kinds = {'objectAnimator': 'animator', 'set': 'animator', 'animator': 'animator',
             'propertyValuesHolder': 'animator', 'vector': 'drawable', 'shape': 'drawable',
             'selector': 'drawable', 'layer-list': 'drawable', 'animated-vector': 'drawable',
             'pathInterpolator': 'interpolator', 'gradient': 'color'}
    counter = [0]
    ns = ('xmlns:android="http://schemas.android.com/apk/res/android" '
          'xmlns:aapt="http://schemas.android.com/aapt"')

    def repl(m):
        attr, body = m.group(1), m.group(2).strip()
        tag = re.match(r'<([\w-]+)', body).group(1)
        rtype = kinds.get(tag, 'drawable')
        if attr in ('android:fillColor', 'android:strokeColor') and tag == 'gradient':
            rtype = 'color'
        counter[0] += 1
        nm = '%s__inline%d' % (base, counter[0])
        q = folder.split('-', 1)
        tfolder = rtype + ('-' + q[1] if len(q) > 1 else '')
        os.makedirs(os.path.join(out_res, tfolder), exist_ok=True)
        body = re.sub(r'^<([\w-]+)', r'<\1 ' + ns, body, count=1)
        with open(os.path.join(out_res, tfolder, nm + '.xml'), 'w', encoding='utf-8') as f:
            f.write('<?xml version="1.0" encoding="utf-8"?>\n' + body + '\n')
        stats['inline'] += 1
        return '\x00%s="@%s/%s"\x00' % (attr, rtype, nm)
    # innermost first, repeat for nesting
    pat = re.compile(r'<aapt:attr\s+name="([\w:]+)"\s*>((?:(?!<aapt:attr).)*?)</aapt:attr>', re.S)
    while pat.search(txt):
        txt = pat.sub(repl, txt)
    # move the markers into the parent element's start tag
    while '\x00' in txt:
        i = txt.index('\x00')
        j = txt.index('\x00', i + 1)
        a = txt[i + 1:j]
        txt = txt[:i] + txt[j + 1:]
        k = txt.rfind('<', 0, i)
        while txt[k + 1] in '!/':
            k = txt.rfind('<', 0, k)
        end = txt.index('>', k)
        if txt[end - 1] == '/':
            end -= 1
        txt = txt[:end] + ' ' + a + txt[end:]
    return txt


def copy_res(res, out_res, known, macros, stats, app=False):
    """Copy one res/ folder, rewritten for aapt 1. For the app's res (app=True):
    aapt 1 knows no res/navigation folder, so navigation*/ goes to xml*/ and @navigation/
    references become @xml/."""
    for folder in sorted(os.listdir(res)):
        if too_new(folder):
            stats['dropped'] += 1
            continue
        tfolder = folder
        if app and (folder == 'navigation' or folder.startswith('navigation-')):
            tfolder = 'xml' + folder[len('navigation'):]
        os.makedirs(os.path.join(out_res, tfolder), exist_ok=True)
        for f in os.listdir(os.path.join(res, folder)):
            src = os.path.join(res, folder, f)
            dst = os.path.join(out_res, tfolder, f)
            if not f.endswith('.xml'):
                shutil.copyfile(src, dst)
                continue
            txt = open(src, encoding='utf-8').read()
            if app:
                txt = txt.replace('@navigation/', '@xml/')
            if macros:
                txt = re.sub(r'@macro/(\w+)', lambda m: macros.get(m.group(1), m.group(0)), txt)
            if folder.startswith('values'):
                txt = rewrite_values(txt, known, stats)
            else:
                txt = extract_inline(src, tfolder, f[:-4], txt, out_res, stats)
                txt = rewrite_xml(txt, known, stats)
            with open(dst, 'w', encoding='utf-8') as o:
                o.write(txt)


def prepare_res(aars, known):
    """Returns the res folders for aapt, highest priority first: the app's, then the libraries'
    in Maven's resolution order, then one declaring every @+id/ (aapt 1 rejects an @id/
    reference that comes before the @+id/, aapt2 does not)."""
    macros = collect_macros(aars)
    stats = dict(attrs=0, items=0, xmlattrs=0, inline=0, dropped=0, macros=len(macros))
    root = os.path.join(OUT, 'res')
    shutil.rmtree(root, ignore_errors=True)
    dirs = [os.path.join(root, 'app')]
    copy_res(APP_RES, dirs[0], known, macros, stats, app=True)
    write_public(dirs[0])
    for i, (name, d) in enumerate(aars):
        res = os.path.join(d, 'res')
        if os.path.isdir(res) and os.listdir(res):
            dirs.append(os.path.join(root, '%03d-%s' % (i, name)))
            copy_res(res, dirs[-1], known, macros, stats)
    ids = set()
    for top in dirs:
        for dp, _, fs in os.walk(top):
            for f in fs:
                if f.endswith('.xml'):
                    ids.update(re.findall(r'@\+id/(\w+)', open(os.path.join(dp, f), encoding='utf-8').read()))
    idres = os.path.join(root, 'zzz-ids', 'values')
    os.makedirs(idres)
    with open(os.path.join(idres, 'ids.xml'), 'w') as f:
        f.write('<resources>\n' + ''.join('  <item type="id" name="%s"/>\n' % i for i in sorted(ids)) + '</resources>\n')
    dirs.append(os.path.dirname(idres))
    stats['ids'] = len(ids)
    log('res rewritten for aapt 1:', stats)
    return dirs


COMMITTED_R = os.path.join(BASE, 'src/main/java/com/cynotro/alfred/R.java')


def write_public(app_out):
    """Pins the app's resources to the ids of the committed R.java (styles: dotted names)."""
    ids, cur = {}, None
    for line in open(COMMITTED_R, encoding='utf-8'):
        m = re.search(r'class (\w+) \{', line)
        if m:
            cur = m.group(1)
        m = re.search(r'int (\w+) = (\d+);', line)
        if m and cur not in ('navigation', 'raw'):
            ids[(cur, m.group(1))] = int(m.group(2))
    defined = set()
    for folder in os.listdir(app_out):
        rtype = folder.split('-')[0]
        for f in os.listdir(os.path.join(app_out, folder)):
            txt = open(os.path.join(app_out, folder, f), encoding='utf-8', errors='replace').read()
            defined.update(('id', i) for i in re.findall(r'@\+id/(\w+)', txt))
            if rtype == 'values':
                defined.update(re.findall(r'<(string|plurals|color|dimen|style|bool|integer)\s+name="([^"]+)"', txt))
                defined.update((t, n) for n, t in re.findall(r'<item\s+name="([^"]+)"\s+type="(\w+)"', txt))
                defined.update(re.findall(r'<item\s+type="(\w+)"\s+name="([^"]+)"', txt))
            else:
                defined.add((rtype, f.split('.')[0]))
    pins = sorted((ids[(t, n.replace('.', '_'))], t, n) for t, n in defined if (t, n.replace('.', '_')) in ids)
    os.makedirs(os.path.join(app_out, 'values'), exist_ok=True)
    with open(os.path.join(app_out, 'values', 'public.xml'), 'w') as f:
        f.write('<resources>\n' + ''.join('  <public type="%s" name="%s" id="0x%08x"/>\n' % (t, n, i) for i, t, n in pins) + '</resources>\n')
    log('public.xml: %d of %d R.java ids pinned' % (len(pins), len(ids)))


def read_symbols(path):
    """R.txt lines: 'int attr foo 0x7f010000' or 'int[] styleable Foo { 0x.., 0x.. }'"""
    syms = {}
    for line in open(path, encoding='utf-8'):
        parts = line.split(None, 3)
        if len(parts) == 4:
            syms[(parts[1], parts[2])] = (parts[0], parts[3].strip())
    return syms


def write_library_r(aars, app_pkg):
    """Like the Android Gradle plugin: each library package gets an R class holding the symbols
    of its own R.txt, with the ids aapt gave them in the app's resource table."""
    app = read_symbols(os.path.join(OUT, 'R.txt'))
    wanted = {}
    for name, d in aars:
        rtxt = os.path.join(d, 'R.txt')
        p = package_of(os.path.join(d, 'AndroidManifest.xml'))
        if not p or p == app_pkg or not os.path.exists(rtxt) or os.path.getsize(rtxt) == 0:
            continue
        wanted.setdefault(p, {}).update({k: v[0] for k, v in read_symbols(rtxt).items()})
    missing = set()
    for pkg, keys in wanted.items():
        by_type = {}
        for (rtype, nm), kind in sorted(keys.items()):
            if (rtype, nm) in app:
                kind, val = app[(rtype, nm)]
            else:  # only in a dropped -v30+ folder (or a stale R.txt line): keep the field so the library links
                missing.add((rtype, nm))
                val = '{ }' if kind == 'int[]' else '0'
            by_type.setdefault(rtype, []).append((kind, nm, val))
        d = os.path.join(GEN, *pkg.split('.'))
        os.makedirs(d, exist_ok=True)
        with open(os.path.join(d, 'R.java'), 'w') as f:
            f.write('/* generated by tools/android_res.py from aapt output and the AAR R.txt */\n')
            f.write('package %s;\n\npublic final class R {\n' % pkg)
            for rtype in sorted(by_type):
                f.write('  public static final class %s {\n' % rtype)
                for kind, nm, val in by_type[rtype]:
                    if kind == 'int[]':
                        f.write('    public static final int[] %s = %s;\n' % (nm, val))
                    else:
                        f.write('    public static final int %s = %s;\n' % (nm, val))
                f.write('  }\n')
            f.write('}\n')
    log('library R classes: %d packages; %d symbols had no resource (kept as 0): %s' %
        (len(wanted), len(missing), ', '.join('%s/%s' % m for m in sorted(missing)[:8])))


def package_of(manifest):
    m = re.search(r'<manifest[^>]*\spackage="([^"]+)"', open(manifest, encoding='utf-8').read(), re.S)
    return m.group(1) if m else None


def main():
    if not shutil.which('aapt') or not os.path.exists(FRAMEWORK):
        sys.exit('needs aapt and %s: apt-get install -y aapt android-framework-res' % FRAMEWORK)
    deps = [l.strip() for l in open(os.path.join(OUT, 'deps.txt')).read().split('|') if l.strip()]
    aars = unzip_aars(deps)
    extract_classes(aars)
    known = framework_attrs()
    res_dirs = prepare_res(aars, known)
    app_pkg = package_of(MANIFEST)
    shutil.rmtree(GEN, ignore_errors=True)
    os.makedirs(GEN)
    apk = os.path.join(OUT, 'resources.ap_')
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', MANIFEST, '-I', FRAMEWORK, '-J', GEN, '-F', apk,
           '--output-text-symbols', OUT]
    for d in res_dirs:
        cmd += ['-S', d]
    log('aapt package: %d res folders' % len(res_dirs))
    r = subprocess.run(cmd, capture_output=True, text=True)
    noise = [l for l in (r.stdout + r.stderr).splitlines() if l.strip()]
    for l in noise[:60]:
        print('  aapt:', l)
    if r.returncode != 0:
        sys.exit('aapt failed (%d)' % r.returncode)
    write_library_r(aars, app_pkg)
    os.remove(os.path.join(GEN, *app_pkg.split('.'), 'R.java'))  # the committed R.java stands
    cfg = os.path.join(TEST_CLASSES, 'com', 'android', 'tools')
    os.makedirs(cfg, exist_ok=True)
    with open(os.path.join(cfg, 'test_config.properties'), 'w') as f:
        f.write('android_merged_manifest=%s\n' % MANIFEST)
        f.write('android_resource_apk=%s\n' % apk)
        f.write('android_custom_package=%s\n' % app_pkg)
    log('wrote', apk, 'and test_config.properties')


if __name__ == '__main__':
    main()
