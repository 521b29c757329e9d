#!/usr/bin/env python3
"""Build step for Maven (exec-maven-plugin, generate-sources): makes the AARs usable on the JVM.

Maven puts no AAR on a class path, and Debian's aapt 1 cannot compile the AARs' own res folders.
So this script, for every AAR that copy-dependencies left in target/aars:
  1. unpacks classes.jar and libs/*.jar into target/classes;
  2. declares each symbol of its R.txt as a placeholder resource in target/aar-res;
then runs one `aapt package` over the app's and those resources, which writes R.java for the app
and for each library package (one consistent id set) and target/resources.ap_, and writes the
test_config.properties through which Robolectric finds the manifest, assets and resources.

Usage: prepare.py PROJECT_DIR FRAMEWORK_RES_APK
"""
import io
import re
import subprocess
import sys
import zipfile
from pathlib import Path
from xml.sax.saxutils import quoteattr

VALUE_PLACEHOLDERS = {
    "string": "<string name={n}></string>",
    "color": "<color name={n}>#00000000</color>",
    "dimen": "<dimen name={n}>0dp</dimen>",
    "integer": "<integer name={n}>0</integer>",
    "bool": "<bool name={n}>false</bool>",
    "style": "<style name={n} parent=\"\"/>",
    "plurals": "<plurals name={n}><item quantity=\"other\"></item></plurals>",
    "array": "<array name={n}/>",
    "fraction": "<fraction name={n}>0%</fraction>",
}
ATTR_FORMAT = "reference|string|color|dimension|boolean|integer|float|fraction"


def framework_attrs(framework_res):
    dump = subprocess.run(["aapt", "dump", "resources", framework_res],
                          capture_output=True, text=True, check=True).stdout
    return set(re.findall(r" android:attr/(\w+):", dump))


def read_r_txt(text, symbols, styleables):
    """Adds (type, name) pairs to symbols and {styleable: [attr names]} to styleables."""
    current, remaining = None, 0
    for line in text.splitlines():
        parts = line.split()
        if len(parts) < 3:
            continue
        kind, rtype, name = parts[0], parts[1], parts[2]
        if rtype != "styleable":
            symbols.add((rtype, name))
        elif kind == "int[]":
            current = name
            remaining = line.count("0x")
            styleables.setdefault(current, [])
        elif current and remaining > 0 and name.startswith(current + "_"):
            attr = name[len(current) + 1:]
            if attr not in styleables[current]:
                styleables[current].append(attr)
            remaining -= 1


def placeholder_values(symbols, styleables, known_android_attrs):
    lines = ['<?xml version="1.0" encoding="utf-8"?>', "<resources>"]
    attrs = {name for rtype, name in symbols if rtype == "attr"}
    for attr_list in styleables.values():
        attrs.update(a for a in attr_list if not a.startswith("android_"))
    for name in sorted(attrs):
        lines.append(f'<attr name={quoteattr(name)} format="{ATTR_FORMAT}"/>')
    for rtype, name in sorted(symbols):
        if rtype == "attr":
            continue
        if rtype == "id":
            lines.append(f'<item type="id" name={quoteattr(name)}/>')
        elif rtype in VALUE_PLACEHOLDERS:
            lines.append(VALUE_PLACEHOLDERS[rtype].format(n=quoteattr(name)))
        else:
            lines.append(f'<item type="{rtype}" name={quoteattr(name)}>@null</item>')
    for styleable, attr_list in sorted(styleables.items()):
        lines.append(f"<declare-styleable name={quoteattr(styleable)}>")
        for attr in attr_list:
            if attr.startswith("android_"):
                if attr[len("android_"):] not in known_android_attrs:
                    continue
                attr = "android:" + attr[len("android_"):]
            lines.append(f"  <attr name={quoteattr(attr)}/>")
        lines.append("</declare-styleable>")
    lines.append("</resources>")
    return "\n".join(lines) + "\n"


def main(project_dir, framework_res):
    project = Path(project_dir)
    target = project / "target"
    classes = target / "classes"
    classes.mkdir(parents=True, exist_ok=True)
    symbols, styleables, packages = set(), {}, []

    for aar in sorted((target / "aars").glob("*.aar")):
        with zipfile.ZipFile(aar) as archive:
            names = archive.namelist()
            for jar in [n for n in names if n == "classes.jar" or re.fullmatch(r"libs/[^/]+\.jar", n)]:
                with zipfile.ZipFile(io.BytesIO(archive.read(jar))) as inner:
                    inner.extractall(classes, [n for n in inner.namelist() if not n.startswith("META-INF/")])
            if "R.txt" in names:
                read_r_txt(archive.read("R.txt").decode("utf-8"), symbols, styleables)
            manifest = archive.read("AndroidManifest.xml").decode("utf-8")
            package = re.search(r'package="([^"]+)"', manifest).group(1)
            if package not in packages:
                packages.append(package)

    values = target / "aar-res" / "values"
    values.mkdir(parents=True, exist_ok=True)
    (values / "values.xml").write_text(
        placeholder_values(symbols, styleables, framework_attrs(framework_res)), encoding="utf-8")

    r_dir = target / "generated-sources" / "r"
    r_dir.mkdir(parents=True, exist_ok=True)
    manifest = project / "src" / "main" / "AndroidManifest.xml"
    assets = project / "src" / "main" / "assets"
    resource_apk = target / "resources.ap_"
    subprocess.run([
        "aapt", "package", "-f", "-m", "--auto-add-overlay", "--debug-mode",
        "-M", str(manifest), "-S", str(project / "src" / "main" / "res"), "-S", str(values.parent),
        "-A", str(assets), "-I", framework_res, "-J", str(r_dir),
        "--extra-packages", ":".join(packages), "-F", str(resource_apk),
    ], check=True)

    config = target / "test-classes" / "com" / "android" / "tools" / "test_config.properties"
    config.parent.mkdir(parents=True, exist_ok=True)
    config.write_text(
        f"android_merged_manifest={manifest}\n"
        f"android_merged_assets={assets}\n"
        f"android_resource_apk={resource_apk}\n"
        "android_custom_package=com.zendetor.gramia\n",
        encoding="utf-8")


if __name__ == "__main__":
    main(sys.argv[1], sys.argv[2])
