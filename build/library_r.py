"""Writes an R class for each unpacked AAR's package: only the symbols of that AAR's R.txt, with
the app's final ids from target/R.txt (what aapt made for the app and every library together)."""
import os
import re
import sys

target = sys.argv[1]
ids = {}
with open(os.path.join(target, "R.txt")) as f:
    for line in f:
        kind, rtype, name, value = line.rstrip("\n").split(" ", 3)
        ids[(rtype, name)] = (kind, value)

seen = set()
for aar in sorted(os.listdir(os.path.join(target, "aar"))):
    base = os.path.join(target, "aar", aar)
    rtxt, manifest = os.path.join(base, "R.txt"), os.path.join(base, "AndroidManifest.xml")
    if not (os.path.isfile(rtxt) and os.path.isfile(manifest)):
        continue
    package = re.search(r'package="([^"]+)"', open(manifest).read()).group(1)
    if package in seen or package == "tv.vhx":
        continue
    seen.add(package)
    classes = {}
    for line in open(rtxt):
        parts = line.split(" ", 3)
        if len(parts) < 4 or (parts[1], parts[2]) not in ids:
            continue
        kind, value = ids[(parts[1], parts[2])]
        if kind == "int[]":
            decl = "public static final int[] %s = %s;" % (parts[2], value.strip())
        else:
            decl = "public static final int %s = %s;" % (parts[2], value.strip())
        classes.setdefault(parts[1], []).append(decl)
    out = os.path.join(target, "generated-sources", "r", *package.split("."))
    os.makedirs(out, exist_ok=True)
    with open(os.path.join(out, "R.java"), "w") as f:
        f.write("package %s;\n\npublic final class R {\n" % package)
        for rtype, decls in sorted(classes.items()):
            f.write("    public static final class %s {\n" % rtype)
            for d in decls:
                f.write("        %s\n" % d)
            f.write("    }\n")
        f.write("}\n")
