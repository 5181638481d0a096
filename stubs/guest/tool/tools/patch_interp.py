#!/bin/sh
# Stand-in for the guest's patch_interp.py, which rewrites the ELF interpreter of the binaries in a
# folder to the unpacked loader. Run through the python3.13 stand-in as `patch_interp.py DIR INTERP`.
# The stand-in's programs are sh scripts, which need no patching: it counts the files and the ELF
# binaries among them, and says so.
PATH="$PATH:/usr/bin:/bin:/system/bin"; export PATH
dir=$1; interp=$2
[ -d "$dir" ] || { echo "patch_interp: not a folder: $dir" >&2; exit 2; }
files=0; elves=0
for f in $(find "$dir" -type f); do
    files=$((files + 1))
    [ "$(head -c 4 "$f" | tail -c 3)" = ELF ] && elves=$((elves + 1))
done
echo "patch_interp: $dir: $files file(s), $elves ELF binary(ies); scripts keep their interpreter, loader $interp"
