function stringify(o) {
  try {
    var s = JSON.stringify(o);
    return (s === undefined) ? String(o) : s;
  } catch (e) {
    return String(o);
  }
}
