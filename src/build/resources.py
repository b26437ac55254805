#!/usr/bin/env python3
# Build step (generate-sources): unpacks the AAR libraries that copy-dependencies put in target/aars
# (classes into target/classes, test AARs into target/test-classes), copies their res/ with the
# rewrites Debian's aapt (v1) needs, and runs aapt: the app's resource package target/android/app.ap_
# (read by Robolectric) and the libraries' R classes in target/generated-sources/r.
import os, re, shutil, subprocess, sys, zipfile

FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
base = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else '.')
T = os.path.abspath(sys.argv[2]) if len(sys.argv) > 2 else os.path.join(base, 'target')
APP_PKG = 'eu.cyravel.gis.j2m2024.job2map'


def unpack(aar_dir, classes_dir, res_root):
    pkgs = []
    if not os.path.isdir(aar_dir):
        return pkgs
    os.makedirs(classes_dir, exist_ok=True)
    for f in sorted(os.listdir(aar_dir)):
        if not f.endswith('.aar'):
            continue
        with zipfile.ZipFile(os.path.join(aar_dir, f)) as z:
            names = z.namelist()
            for jar in [n for n in names if n == 'classes.jar' or (n.startswith('libs/') and n.endswith('.jar'))]:
                tmp = os.path.join(T, 'tmp.jar')
                with open(tmp, 'wb') as out:
                    out.write(z.read(jar))
                with zipfile.ZipFile(tmp) as cj:
                    for n in cj.namelist():
                        if n.endswith('.class') and not n.startswith('META-INF/'):
                            cj.extract(n, classes_dir)
                os.remove(tmp)
            manifest = z.read('AndroidManifest.xml').decode('utf-8')
            pkg = re.search(r'package="([^"]+)"', manifest).group(1)
            pkgs.append(pkg)
            res = [n for n in names if n.startswith('res/') and not n.endswith('/')]
            if res_root is not None and res:
                dest = os.path.join(res_root, f[:-4])
                for n in res:
                    z.extract(n, dest)
    return pkgs


def framework_attrs():
    out = subprocess.run(['aapt', 'dump', 'resources', FRAMEWORK], capture_output=True, text=True).stdout
    return set(re.findall(r'android:attr/([A-Za-z_0-9]+)', out))


def rewrite(res_dirs):
    known = framework_attrs()
    defined, named = set(), set()
    texts = {}
    for rd in res_dirs:
        for root, _, files in os.walk(rd):
            for f in files:
                if f.endswith('.xml'):
                    p = os.path.join(root, f)
                    texts[p] = open(p, encoding='utf-8').read()
    for p, s in texts.items():
        if '/values' in p:
            for m in re.finditer(r'<attr\s([^>]*)>', s):
                n = re.search(r'name="([A-Za-z_0-9.:]+)"', m.group(1))
                if n and ('format=' in m.group(1) or not m.group(1).rstrip().endswith('/')):
                    defined.add(n.group(1))
            for m in re.finditer(r'<declare-styleable[^>]*>(.*?)</declare-styleable>', s, re.S):
                named.update(re.findall(r'<attr name="([A-Za-z_0-9.:]+)"', m.group(1)))
            defined.update(re.findall(r'<item name="([A-Za-z_0-9.]+)" type="attr"', s))
    missing = sorted(n for n in named - defined)
    for p, s in texts.items():
        o = s
        if '/values' in p:
            s = re.sub(r'<attr format="([^"]*)" name="([^"]*)"', r'<attr name="\2" format="\1"', s)
            s = re.sub(r'<id name="([^"]+)"\s*/>', r'<item name="\1" type="id"/>', s)
            s = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r'\1', s)

            def styleable(m):
                seen, out = set(), []
                for line in re.split(r'(?=<attr )', m.group(0)):
                    a = re.match(r'<attr name="([^"]+)"', line)
                    if a and a.group(1) in seen and line.rstrip().endswith('/>'):
                        line = re.sub(r'<attr name="[^"]+"\s*/>', '', line, count=1)
                    elif a:
                        seen.add(a.group(1))
                    out.append(line)
                body = ''.join(out)
                return re.sub(r'<attr name="android:([A-Za-z_0-9]+)"',
                              lambda a: a.group(0) if a.group(1) in known else '<attr name="android_%s"' % a.group(1), body)
            s = re.sub(r'<declare-styleable[^>]*>.*?</declare-styleable>', styleable, s, flags=re.S)
        elif re.search(r'/(layout|menu|xml)[^/]*$', os.path.dirname(p)):
            s = s.replace('"@id/', '"@+id/')
        if s != o:
            open(p, 'w', encoding='utf-8').write(s)
    # attrs named in a styleable but defined nowhere, and the renamed android: attrs, get a bare definition
    renamed = set()
    for s in texts.values():
        renamed.update(re.findall(r'<attr name="android:([A-Za-z_0-9]+)"', s))
    extra = [n for n in missing if not n.startswith('android:')] + ['android_' + n for n in sorted(renamed - known)]
    d = os.path.join(res_dirs[0], 'values')
    os.makedirs(d, exist_ok=True)
    with open(os.path.join(d, 'build_attrs.xml'), 'w') as f:
        f.write('<resources>\n' + ''.join('    <attr name="%s"/>\n' % n for n in extra) + '</resources>\n')


def main():
    lib_res = os.path.join(T, 'aar-res')
    shutil.rmtree(lib_res, ignore_errors=True)
    pkgs = unpack(os.path.join(T, 'aars'), os.path.join(T, 'classes'), lib_res)
    unpack(os.path.join(T, 'test-aars'), os.path.join(T, 'test-classes'), None)
    res_dirs = [os.path.join(lib_res, d, 'res') for d in sorted(os.listdir(lib_res)) if os.path.isdir(os.path.join(lib_res, d, 'res'))]
    os.makedirs(os.path.join(lib_res, '_build', 'res'), exist_ok=True)
    rewrite([os.path.join(lib_res, '_build', 'res')] + res_dirs)
    gen = os.path.join(T, 'generated-sources', 'r')
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    os.makedirs(os.path.join(T, 'android'), exist_ok=True)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', os.path.join(base, 'src/main/AndroidManifest.xml'),
           '-S', os.path.join(base, 'src/main/res')]
    for d in res_dirs + [os.path.join(lib_res, '_build', 'res')]:
        cmd += ['-S', d]
    if os.path.isdir(os.path.join(base, 'src/main/assets')):
        cmd += ['-A', os.path.join(base, 'src/main/assets')]
    cmd += ['-I', FRAMEWORK, '-J', gen, '-F', os.path.join(T, 'android', 'app.ap_'),
            '--extra-packages', ':'.join(sorted(set(p for p in pkgs if p != APP_PKG)))]
    r = subprocess.run(cmd, capture_output=True, text=True)
    if r.returncode != 0:
        sys.stderr.write(r.stdout + r.stderr)
        sys.exit(r.returncode)
    # the app's own R stays the one in src/main/java
    os.remove(os.path.join(gen, *APP_PKG.split('.'), 'R.java'))


if __name__ == '__main__':
    main()
