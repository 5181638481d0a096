#!/bin/sh
# Stand-in for the guest's fix_globalization.py, which makes the .NET SDK run without ICU. Run
# through the python3.13 stand-in as `fix_globalization.py SDK_DIR`: it sets
# "System.Globalization.Invariant": true in every *.runtimeconfig.json of the folder that lacks it.
PATH="$PATH:/usr/bin:/bin:/system/bin"; export PATH
dir=$1
[ -d "$dir" ] || { echo "fix_globalization: not a folder: $dir" >&2; exit 2; }
all=0; fixed=0
for f in $(find "$dir" -type f -name '*.runtimeconfig.json'); do
    all=$((all + 1))
    grep -q 'System.Globalization.Invariant' "$f" && continue
    sed 's/"configProperties": *{/&\n      "System.Globalization.Invariant": true,/' "$f" > "$f.tmp" && mv "$f.tmp" "$f"
    fixed=$((fixed + 1))
done
echo "fix_globalization: $dir: fixed $fixed of $all runtimeconfig file(s)"
