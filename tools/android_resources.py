#!/usr/bin/env python3
"""Build step for the Android parts that Maven can't handle by itself.

Reads the AARs listed (as a class path) in target/aars.txt, puts the classes of each AAR on the
class path (target/classes), copies its res/ with the rewrites that Debian's older aapt needs, and
runs aapt once over the app's and every AAR's resources, making the resource table
(target/resources.ap_) and every R class (target/generated-sources/r).
Usage: android_resources.py <project dir> <framework-res.apk>
"""
import os, re, shutil, subprocess, sys, zipfile

root, framework = sys.argv[1], sys.argv[2]
target = os.path.join(root, 'target')
classes = os.path.join(target, 'classes')
work = os.path.join(target, 'aar')
gen = os.path.join(target, 'generated-sources', 'r')
# The app's own R packages that the code imports besides the manifest's.
OWN_PACKAGES = ['app', 'org.renvaren.app.android.common']


def rewrite_values(text):
    text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', text)
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"\s*/>', r'<attr name="\1"/>', text)
    text = re.sub(r'<attr name="(android:[^"]+)" format="[^"]*"\s*/>', r'<attr name="\1"/>', text)
    text = text.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
    text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item name="\1" type="dimen">\2</item>', text)
    return text


def copy_res(src, dst):
    macros = {}
    for dirpath, _, files in os.walk(src):
        for f in files:
            if f.endswith('.xml') and os.path.basename(dirpath).startswith('values'):
                macros.update(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', open(os.path.join(dirpath, f), encoding='utf-8').read()))
    for folder in os.listdir(src):
        m = re.search(r'-v(\d+)$', folder)
        if m and int(m.group(1)) >= 30:
            continue
        for dirpath, _, files in os.walk(os.path.join(src, folder)):
            rel = os.path.relpath(dirpath, src)
            os.makedirs(os.path.join(dst, rel), exist_ok=True)
            for f in files:
                s, d = os.path.join(dirpath, f), os.path.join(dst, rel, f)
                if not f.endswith('.xml'):
                    shutil.copyfile(s, d)
                    continue
                text = open(s, encoding='utf-8').read()
                text = re.sub(r'\s+android:lStar="[^"]*"', '', text)
                text = re.sub(r'@macro/([\w.]+)', lambda m: macros[m.group(1)], text)
                if folder.startswith('values'):
                    text = rewrite_values(text)
                else:
                    text = text.replace('"@id/', '"@+id/')
                open(d, 'w', encoding='utf-8').write(text)


def main():
    aars = [p for p in open(os.path.join(target, 'aars.txt')).read().strip().split(os.pathsep) if p.endswith('.aar')]
    os.makedirs(classes, exist_ok=True)
    res_dirs, packages = [], []
    for aar in sorted(aars):
        name = os.path.basename(aar)[:-4]
        out = os.path.join(work, name)
        stamp = os.path.join(out, '.done')
        if not os.path.exists(stamp):
            shutil.rmtree(out, ignore_errors=True)
            with zipfile.ZipFile(aar) as z:
                z.extractall(os.path.join(out, 'raw'))
            raw = os.path.join(out, 'raw')
            jars = [os.path.join(raw, 'classes.jar')]
            libs = os.path.join(raw, 'libs')
            if os.path.isdir(libs):
                jars += [os.path.join(libs, j) for j in os.listdir(libs) if j.endswith('.jar')]
            for jar in jars:
                if os.path.exists(jar):
                    with zipfile.ZipFile(jar) as z:
                        for entry in z.namelist():
                            if entry.endswith('.class') and not entry.startswith('META-INF'):
                                z.extract(entry, os.path.join(out, 'classes'))
            if os.path.isdir(os.path.join(raw, 'res')):
                copy_res(os.path.join(raw, 'res'), os.path.join(out, 'res'))
            open(stamp, 'w').close()
        shutil.copytree(os.path.join(out, 'classes'), classes, dirs_exist_ok=True) if os.path.isdir(os.path.join(out, 'classes')) else None
        manifest = open(os.path.join(out, 'raw', 'AndroidManifest.xml'), encoding='utf-8').read()
        packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
        if os.path.isdir(os.path.join(out, 'res')) and os.listdir(os.path.join(out, 'res')):
            res_dirs.append(os.path.join(out, 'res'))
    os.makedirs(gen, exist_ok=True)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay',
           '-M', os.path.join(root, 'src', 'main', 'AndroidManifest.xml'),
           '-S', os.path.join(root, 'src', 'main', 'res')]
    for d in res_dirs:
        cmd += ['-S', d]
    assets = os.path.join(root, 'src', 'main', 'assets')
    if os.path.isdir(assets):
        cmd += ['-A', assets]
    cmd += ['-I', framework, '-J', gen, '-F', os.path.join(target, 'resources.ap_'),
            '--extra-packages', ':'.join(sorted(set(packages + OWN_PACKAGES)))]
    subprocess.run(cmd, check=True)


main()
