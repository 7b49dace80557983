#!/usr/bin/env python3
"""The Android build steps that Maven has no plugin for; run by the pom in generate-sources.

1. Jetifies the AARs and jars that are built on the old support libraries.
2. Unpacks every AAR: its res/ (made fit for Debian's aapt v1) and manifest under target/aars/NAME/,
   its classes.jar and libs/*.jar into the class output folder.
3. Runs aapt over the app's and the libraries' resources: R.java for the app and for every
   library package, and target/resources.ap_, which Robolectric loads (binary resources mode)
   through com/android/tools/test_config.properties.
"""
import glob
import os
import re
import shutil
import subprocess
import sys
import zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
JETIFY = ("com.afollestad.material-dialogs.core-", "com.andreabaccega.android-form-edittext-",
          "me.zhanghai.android.materialprogressbar.library-", "glide-")
APP_PACKAGE = "com.torvabex.torvabex"

base = os.path.abspath(sys.argv[1])
target = os.path.join(base, "target")
classes = os.path.join(target, "classes")
aars = os.path.join(target, "aars")


def jetify(files):
    out_dir = os.path.join(target, "jetified")
    os.makedirs(out_dir, exist_ok=True)
    pairs, result = [], []
    for f in files:
        if os.path.basename(f).startswith(JETIFY):
            out = os.path.join(out_dir, os.path.basename(f))
            if not os.path.exists(out):
                pairs += [f, out]
            result.append(out)
        else:
            result.append(f)
    if pairs:
        subprocess.run(["java", "-cp", os.path.join(target, "jetifier-lib", "*"),
                        os.path.join(base, "tools", "Jetify.java")] + pairs, check=True)
    return result


def unpack_classes(jar):
    with zipfile.ZipFile(jar) as z:
        for name in z.namelist():
            if name.endswith("/") or name == "module-info.class" or re.match(r"META-INF/(MANIFEST\.MF|.*\.(SF|RSA|DSA))$", name):
                continue
            if name.endswith(".class") or name.endswith(".kotlin_module") or name.startswith("META-INF/services/"):
                z.extract(name, classes)


def fix_values(text):
    text = re.sub(r"<id\s+name=", '<item type="id" name=', text)
    text = re.sub(r'<attr\s[^>]*name="android:[^"]*"[^>]*>',
                  lambda m: re.sub(r'\s+format="[^"]*"', "", m.group(0)), text)

    def dedupe(m):
        seen = set()

        def keep(a):
            name = a.group(1)
            if name in seen:
                return ""
            seen.add(name)
            return a.group(0)
        return re.sub(r'<attr\s+name="([^"]+)"[^>]*?(?:/>|>.*?</attr>)', keep, m.group(0), flags=re.S)
    return re.sub(r"<declare-styleable.*?</declare-styleable>", dedupe, text, flags=re.S)


def fix_res(res):
    for path in glob.glob(os.path.join(res, "*", "*.xml")):
        folder = os.path.basename(os.path.dirname(path))
        with open(path, encoding="utf-8") as f:
            text = f.read()
        if folder.startswith("values"):
            new = fix_values(text)
        elif folder.startswith("layout"):
            new = text.replace('"@id/', '"@+id/')
        else:
            continue
        if new != text:
            with open(path, "w", encoding="utf-8") as f:
                f.write(new)


def package_of(manifest):
    with open(manifest, encoding="utf-8") as f:
        return re.search(r'package="([^"]+)"', f.read()).group(1)


def main():
    os.makedirs(classes, exist_ok=True)
    # Jetified copies of support-library jars go into the class output, ahead of the originals.
    for jar in jetify(glob.glob(os.path.join(target, "support-jars", "*.jar"))):
        unpack_classes(jar)
    res_dirs, packages = [], []
    for aar in sorted(jetify(glob.glob(os.path.join(target, "aar-files", "*.aar")))):
        name = os.path.basename(aar)[:-4]
        out = os.path.join(aars, name)
        if not os.path.isdir(out):
            with zipfile.ZipFile(aar) as z:
                z.extractall(out)
            for jar in [os.path.join(out, "classes.jar")] + glob.glob(os.path.join(out, "libs", "*.jar")):
                if os.path.exists(jar):
                    unpack_classes(jar)
            if os.path.isdir(os.path.join(out, "res")):
                fix_res(os.path.join(out, "res"))
        res = os.path.join(out, "res")
        if os.path.isdir(res) and glob.glob(os.path.join(res, "*", "*")):
            res_dirs.append(res)
        # A library whose R.txt names symbols needs its R class, even when the symbols come
        # from the resources of the libraries it uses.
        r_txt = os.path.join(out, "R.txt")
        if os.path.exists(r_txt) and os.path.getsize(r_txt) > 0:
            pkg = package_of(os.path.join(out, "AndroidManifest.xml"))
            if pkg not in packages and pkg != APP_PACKAGE:
                packages.append(pkg)

    gen = os.path.join(target, "generated-sources", "r")
    gen_app = os.path.join(target, "generated-sources", "r-app")
    for d in (gen, gen_app):
        shutil.rmtree(d, ignore_errors=True)
        os.makedirs(d)
    manifest = os.path.join(base, "src", "main", "AndroidManifest.xml")
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", manifest, "-S", os.path.join(base, "src", "main", "res")]
    for res in res_dirs:
        cmd += ["-S", res]
    cmd += ["-I", FRAMEWORK, "-J", gen, "--extra-packages", ":".join(packages),
            "-F", os.path.join(target, "resources.ap_")]
    subprocess.run(cmd, check=True)
    # Kotlin reads only the app's R; javac compiles them all.
    app_r = os.path.join(*APP_PACKAGE.split("."))
    os.makedirs(os.path.join(gen_app, app_r))
    shutil.move(os.path.join(gen, app_r, "R.java"), os.path.join(gen_app, app_r, "R.java"))

    config = os.path.join(target, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write("android_resource_apk=%s\n" % os.path.join(target, "resources.ap_"))
        f.write("android_merged_manifest=%s\n" % manifest)
        f.write("android_merged_assets=%s\n" % os.path.join(base, "src", "main", "assets"))
        f.write("android_custom_package=%s\n" % APP_PACKAGE)


main()
