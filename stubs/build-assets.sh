#!/usr/bin/env bash
# Builds the app's stand-in assets from stubs/ (run by the Maven build before aapt):
#   - the stand-in engine libdmplay.so (stubs/engine, gcc for this machine) into NATIVE and the guest's tool tree;
#   - rootfs.pkg and dotnet.pkg (gzip'd tars of stubs/guest/rootfs and stubs/guest/dotnet, modes kept);
#   - tool/ and toolchain/ copied from stubs/guest, modes.json listing every asset's file mode, build-id;
#   - drivers/Turnip_Gen8_V39.zip from stubs/driver.
set -euo pipefail
stubs=$1; assets=$2; native=$3; jhome=$4
mkdir -p "$native" "$assets"
if [ -f "$stubs/engine/libdmplay.c" ]; then
  gcc -shared -fPIC -O2 -I"$jhome/include" -I"$jhome/include/linux" -o "$native/libdmplay.so" "$stubs/engine/libdmplay.c"
fi

# The guest tree: its programs are sh scripts, so every file that starts with `#!` gets 0755
# whatever mode the checkout left it, and the tars keep the modes.
guest=$stubs/guest
stage=$(mktemp -d); trap 'rm -rf "$stage"' EXIT
cp -a "$guest/rootfs" "$guest/dotnet" "$stage/"
rm -rf "$assets/tool" "$assets/toolchain" "$assets/drivers"
cp -a "$guest/tool" "$guest/toolchain" "$assets/"
if [ -f "$native/libdmplay.so" ]; then
  mkdir -p "$assets/tool/nxnative/dm/host"
  cp "$native/libdmplay.so" "$assets/tool/nxnative/dm/host/libdmplay.so"
fi
for f in $(find "$stage" "$assets/tool" "$assets/toolchain" -type f); do
  if [ "$(head -c 2 "$f")" = '#!' ]; then chmod 755 "$f"; else chmod 644 "$f"; fi
done
tar --format=gnu --owner=0 --group=0 --numeric-owner -C "$stage/rootfs" -czf "$assets/rootfs.pkg" usr
tar --format=gnu --owner=0 --group=0 --numeric-owner -C "$stage/dotnet" -czf "$assets/dotnet.pkg" $(ls -A "$stage/dotnet")

# modes.json: asset path -> decimal file mode, for every file under tool/ and toolchain/.
(cd "$assets" && find tool toolchain -type f | sort | while read -r f; do
  printf '%s"%s": %d' "${sep:-}" "$f" "$((8#$(stat -c '%a' "$f")))"; sep=', '
done | sed 's/^/{/; s/$/}\n/') > "$assets/modes.json"

# build-id: the hash of what is shipped, so a changed payload refreshes the unpacked tree.
(cd "$assets" && cat rootfs.pkg dotnet.pkg modes.json && find tool toolchain -type f | sort | xargs cat) \
  | sha1sum | cut -c1-16 > "$assets/build-id"

# the shipped driver pack, flat: meta.json and the .so it names.
if [ -n "$(ls -A "$stubs/driver" 2>/dev/null)" ]; then
  mkdir -p "$assets/drivers"
  if command -v zip >/dev/null; then (cd "$stubs/driver" && zip -qrX "$assets/drivers/Turnip_Gen8_V39.zip" .)
  else (cd "$stubs/driver" && "$jhome/bin/jar" cfM "$assets/drivers/Turnip_Gen8_V39.zip" .); fi
fi
