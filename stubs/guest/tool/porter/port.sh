#!/bin/sh
# Stand-in for the real porter's `port` command (which turns a game file into an Android port with a
# large toolchain). Run by the guest's python3.13 stand-in as `-m porter port ARGS`:
#   port GAME -k KEYS -o OUT --progress json --app [--touch] [--fps60] [--experimental]
#        [--alias-headroom N] [--vulkan-driver D] [--no-lsfg]
# It goes through a few short stages printing JSON lines, and writes for real what the app reads:
# the data pack OUT/<TITLEID>-data/ and, with --app, the standalone APK OUT/<name>.apk (a zip).
PATH="$PATH:/usr/bin:/bin:/system/bin"; export PATH
here=$(cd "$(dirname "$0")" && pwd)

game=""; keys=""; out=""; app=0; touch=0; fps60=0; exp=0; alias=""; driver=""; lsfg=1
while [ $# -gt 0 ]; do
    case "$1" in
        -k) keys=$2; shift ;;
        -o) out=$2; shift ;;
        --progress) shift ;;
        --app) app=1 ;;
        --touch) touch=1 ;;
        --fps60) fps60=1 ;;
        --experimental) exp=1 ;;
        --alias-headroom) alias=$2; shift ;;
        --vulkan-driver) driver=$2; shift ;;
        --no-lsfg) lsfg=0 ;;
        *) game=$1 ;;
    esac
    shift
done

refuse() { echo "port: $*" >&2; exit 2; }
[ -f "$game" ] || refuse "no game file: $game"
file=$(basename "$game")
tid=$(printf '%s\n' "$file" | sed -n 's/.*\[\(0[0-9a-fA-F]\{15\}\)\].*/\1/p' | tr a-f A-F)
[ -n "$tid" ] || refuse "no [title id] in the file name: $file"
grep -Eqi '^[a-z0-9_]+ *= *[0-9a-f]+ *$' "$keys" 2>/dev/null || refuse "these are not keys: $keys"
[ -n "$out" ] || refuse "no output dir (-o)"
mkdir -p "$out" && out=$(cd "$out" && pwd) || refuse "cannot write the output dir: $out"
# The name: the file name without its extension, [tags] and (notes), as the app shows it.
name=$(printf '%s\n' "${file%.*}" | sed 's/\[[^]]*\]//g; s/([^)]*)//g; s/^[ ._-]*//; s/[ ._-]*$//')
[ -n "$name" ] || name=$file
j() { printf '%s' "$1" | sed 's/\\/\\\\/g; s/"/\\"/g'; }
pkg="com.zlport.game.t$(printf '%s' "$tid" | tr A-F a-f)"
pack="$out/$tid-data"
rm -rf "$pack"; mkdir -p "$pack/host" "$pack/drivers"
log="$pack/log.txt"; : > "$log"

stages=$((4 + app)); n=0
stage() { n=$((n + 1)); echo "== $1" >> "$log"
    printf '{"kind": "stage", "stage": %d, "stages": %d, "name": "%s"}\n' "$n" "$stages" "$1"; cur=$1; }
# step FRAC-WITHIN-STAGE(0..100) TEXT: overall progress over all stages.
step() { sleep 0.3; echo "   $2" >> "$log"
    printf '{"kind": "progress", "frac": %s, "name": "%s", "step": "%s"}\n' \
        "$(awk "BEGIN { printf \"%.3f\", ($n - 1 + $1 / 100) / $stages }")" "$cur" "$2"; }
say() { echo "$1" >> "$log"; printf '{"kind": "say", "msg": "%s"}\n' "$(j "$1")"; }

stage "Reading the game"
say "title $tid: $name"
step 50 "keys"
step 100 "title"
stage "Translating the code"
for i in 1 2 3; do step $((i * 33)) "module $i/3"; done
stage "Preparing the host"
cp "$NX2A_REPO/nxnative/dm/host/libdmplay.so" "$pack/host/libdmplay.so" || { say "no host engine in the tool"; exit 1; }
step 100 "host/libdmplay.so"
stage "Writing the data pack"
cp "$here/icon.png" "$pack/icon.png"
printf 'overlay=1\ntouch=%d\n' "$touch" > "$pack/settings.txt"
printf 'en=English\nja=日本語\nfr=Français\nde=Deutsch\n' > "$pack/languages.txt"
echo "# drivers shipped in drivers/" > "$pack/drivers.txt"
# env.txt with its paths under ROOT (the pack dir, or the APK's marker).
envtxt() {
    echo "DM_PACK=$1"; echo "DM_HOST=${1}host/libdmplay.so"; echo "DM_SETTINGS=${1}settings.txt"
    [ $touch = 1 ] && echo "DM_TOUCH=1"; [ $fps60 = 1 ] && echo "DM_FPS60=1"; [ $exp = 1 ] && echo "DM_EXPERIMENTAL=1"
    [ -n "$alias" ] && echo "DM_ALIAS_HEADROOM=$alias"; [ -n "$driver" ] && echo "DM_VK_DRIVER=$driver"
    [ $lsfg = 0 ] && echo "DM_LSFG=0"; true
}
envtxt "$pack/" > "$pack/env.txt"
step 50 "env.txt"
# The manifest goes last: a pack without it is not a pack to the app.
printf '{"title_id": "%s", "name": "%s", "host": "host/libdmplay.so", "host_front": "player-hud", "display": "original"}\n' \
    "$tid" "$(j "$name")" > "$pack/nx2a-data.json"
step 100 "nx2a-data.json"
apk=""
if [ $app = 1 ]; then
    stage "Packing the APK"
    tmp="${TMPDIR:-/tmp}/port-$$"; rm -rf "$tmp"; mkdir -p "$tmp/assets"
    cp -r "$pack" "$tmp/assets/zlport-game"
    envtxt "@ZLPORT_PACK@/" > "$tmp/assets/zlport-game/env.txt"
    step 50 "assets/zlport-game"
    apk="$out/$name.apk"; rm -f "$apk"
    if command -v zip >/dev/null; then (cd "$tmp" && zip -qr "$apk" assets)
    else (cd "$tmp" && jar cfM "$apk" assets); fi || { rm -rf "$tmp"; say "cannot write $apk"; exit 1; }
    rm -rf "$tmp"
    step 100 "$name.apk"
fi
say "done: $pack"
printf '{"kind": "result", "data": "%s", "apk": "%s", "package": "%s"}\n' "$(j "$pack")" "$(j "$apk")" "$pkg"
