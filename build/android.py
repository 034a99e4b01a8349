#!/usr/bin/env python3
"""Android build steps that Maven can't do itself; run by the pom in generate-sources.

Unzips each AAR (classes.jar, libs/*.jar, res/, AndroidManifest.xml), adapts its res/ to
Debian's aapt v1 (framework API 29), runs one `aapt package` over the app's res/ and every AAR's
res/ (R.java for the app and every library package, and the resource table Robolectric loads),
and writes the class paths to target/android.properties for the kotlin and surefire plugins.

Arguments: main AARs, all AARs, main jars, test jars, android-all jar to compile against.
"""
import os, re, shutil, subprocess, sys, zipfile

main_aars, all_aars, main_jars, test_jars, android_jar = (a.split(os.pathsep) if a else [] for a in sys.argv[1:6])
base = os.getcwd()
target = os.path.join(base, "target")
framework = "/usr/share/android-framework-res/framework-res.apk"
# The framework attribute that API 29's framework-res.apk lacks; its declarations are dropped.
missing_attrs = ("lStar",)


def unpack(aar):
    dest = os.path.join(target, "aar", os.path.basename(aar)[:-4])
    if os.path.exists(os.path.join(dest, ".done")):
        return dest
    shutil.rmtree(dest, ignore_errors=True)
    with zipfile.ZipFile(aar) as z:
        for name in z.namelist():
            if name == "classes.jar" or name == "AndroidManifest.xml" or name.startswith("res/") \
                    or (name.startswith("libs/") and name.endswith(".jar")):
                z.extract(name, dest)
    res = os.path.join(dest, "res")
    if os.path.isdir(res):
        for folder in os.listdir(res):
            m = re.search(r"-v(\d+)$", folder)
            if m and int(m.group(1)) > 29:
                shutil.rmtree(os.path.join(res, folder))
        for root, _, files in os.walk(res):
            for f in files:
                if not f.endswith(".xml"):
                    continue
                p = os.path.join(root, f)
                s = open(p, encoding="utf-8").read()
                t = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', s)
                t = re.sub(r'<attr name="android:(%s)"\s*/>' % "|".join(missing_attrs), "", t)
                if t != s:
                    open(p, "w", encoding="utf-8").write(t)
    open(os.path.join(dest, ".done"), "w").close()
    return dest


def jars(dest):
    out = [os.path.join(dest, "classes.jar")] if os.path.exists(os.path.join(dest, "classes.jar")) else []
    libs = os.path.join(dest, "libs")
    if os.path.isdir(libs):
        out += sorted(os.path.join(libs, j) for j in os.listdir(libs))
    return out


def package(dest):
    m = os.path.join(dest, "AndroidManifest.xml")
    if not os.path.exists(m):
        return None
    found = re.search(r'package="([^"]+)"', open(m, encoding="utf-8").read())
    return found.group(1) if found else None


unpacked = {aar: unpack(aar) for aar in all_aars}
main_set = set(main_aars)

# Resources: the app's first, then each library's.
gen = os.path.join(target, "generated-sources", "r")
shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen)
os.makedirs(os.path.join(target, "android"), exist_ok=True)
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", os.path.join(base, "src/main/AndroidManifest.xml"),
       "-I", framework, "-J", gen, "-F", os.path.join(target, "android", "resources.ap_"),
       "-S", os.path.join(base, "src/main/res")]
packages = []
for aar in all_aars:
    dest = unpacked[aar]
    if os.path.isdir(os.path.join(dest, "res")) and aar in main_set:
        cmd += ["-S", os.path.join(dest, "res")]
    p = package(dest)
    if p and p != "com.sybevo.bafflingvision" and p not in packages and aar in main_set:
        packages.append(p)
if packages:
    cmd += ["--extra-packages", ":".join(packages)]
subprocess.run(cmd, check=True)

main_aar_jars = [j for aar in main_aars for j in jars(unpacked[aar])]
all_aar_jars = [j for aar in all_aars for j in jars(unpacked[aar])]
props = {
    "kotlin.main.classpath": os.pathsep.join(android_jar + main_jars + main_aar_jars),
    "kotlin.test.classpath": os.pathsep.join([os.path.join(target, "classes")] + test_jars + all_aar_jars),
    "surefire.aar.classpath": ",".join(all_aar_jars),
}
with open(os.path.join(target, "android.properties"), "w") as f:
    for k, v in props.items():
        f.write("%s=%s\n" % (k, v.replace("\\", "\\\\")))
