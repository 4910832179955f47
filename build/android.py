#!/usr/bin/env python3
"""Android build step that Maven has no plugin for (run in generate-sources by exec-maven-plugin).

usage: android.py <build dir>

1. Each AAR that copy-dependencies put in <build>/aars is unpacked: its classes.jar and libs/*.jar
   go into <build>/classes (first on every class path), its res/ is kept for aapt.
2. Debian's aapt links src/main/res with every AAR's res against framework-res.apk, writing the
   resource apk that Robolectric reads and the R classes of the libraries (the app's own R.java is
   in src/main/java with fixed ids, kept by res/values/public.xml, so aapt's copy is dropped).
3. Robolectric's test_config.properties is written to <build>/test-classes.
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))


def unpack(aar, out_dir, classes):
    stamp = os.path.join(out_dir, ".done")
    if os.path.exists(stamp) and os.path.getmtime(stamp) >= os.path.getmtime(aar):
        return
    shutil.rmtree(out_dir, ignore_errors=True)
    with zipfile.ZipFile(aar) as z:
        z.extractall(out_dir)
    jars = [os.path.join(out_dir, "classes.jar")]
    libs = os.path.join(out_dir, "libs")
    if os.path.isdir(libs):
        jars += [os.path.join(libs, n) for n in sorted(os.listdir(libs)) if n.endswith(".jar")]
    for jar in jars:
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                z.extractall(classes)
    res = os.path.join(out_dir, "res")
    if os.path.isdir(res):
        for dirpath, _, files in os.walk(res):
            for name in files:
                if name.endswith(".xml"):
                    fix_xml(os.path.join(dirpath, name))
    open(stamp, "w").close()


def fix_xml(path):
    """aapt1 does not know aapt2's <id name=".."/> nor android:lStar (API 31)."""
    with open(path, encoding="utf-8") as f:
        text = f.read()
    new = re.sub(r"<id name=", '<item type="id" name=', text)
    new = re.sub(r'\s*<attr name="android:lStar"\s*/>', "", new)
    new = re.sub(r'\s+android:lStar="[^"]*"', "", new)
    if new != text:
        with open(path, "w", encoding="utf-8") as f:
            f.write(new)


def main():
    build = os.path.abspath(sys.argv[1])
    aars = os.path.join(build, "aars")
    classes = os.path.join(build, "classes")
    gen = os.path.join(build, "generated-sources", "r")
    os.makedirs(classes, exist_ok=True)
    res_dirs, packages = [], []
    for name in sorted(os.listdir(aars)):
        if not name.endswith(".aar"):
            continue
        out_dir = os.path.join(build, "aar", name[:-4])
        unpack(os.path.join(aars, name), out_dir, classes)
        res = os.path.join(out_dir, "res")
        if os.path.isdir(res) and os.listdir(res):
            res_dirs.append(res)
        r_txt = os.path.join(out_dir, "R.txt")
        if os.path.exists(r_txt) and os.path.getsize(r_txt) > 0:
            with open(os.path.join(out_dir, "AndroidManifest.xml"), encoding="utf-8") as f:
                packages.append(re.search(r'package="([^"]+)"', f.read()).group(1))

    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    cmd = ["aapt", "package", "-f", "--auto-add-overlay",
           "-M", os.path.join(ROOT, "src/main/AndroidManifest.xml"),
           "-I", FRAMEWORK, "-S", os.path.join(ROOT, "src/main/res")]
    for res in res_dirs:
        cmd += ["-S", res]
    cmd += ["--extra-packages", ":".join(sorted(set(packages))), "-m", "-J", gen,
            "-F", os.path.join(build, "resources.ap_")]
    subprocess.run(cmd, check=True)

    os.remove(os.path.join(gen, "app/dorverex/field/R.java"))
    # core reads this index; with the attribute dropped it points at the library's own lStar.
    core_r = os.path.join(gen, "androidx/core/R.java")
    with open(core_r, encoding="utf-8") as f:
        text = f.read()
    own = re.search(r"public static final int ColorStateListItem_lStar = (\d+);", text).group(1)
    text = text.replace("public static final int ColorStateListItem_lStar =",
                        f"public static final int ColorStateListItem_android_lStar = {own};\n"
                        "        public static final int ColorStateListItem_lStar =", 1)
    with open(core_r, "w", encoding="utf-8") as f:
        f.write(text)

    config = os.path.join(build, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w", encoding="utf-8") as f:
        f.write(f"android_merged_manifest={ROOT}/src/main/AndroidManifest.xml\n"
                f"android_resource_apk={build}/resources.ap_\n"
                "android_custom_package=app.dorverex.field\n")


if __name__ == "__main__":
    main()
